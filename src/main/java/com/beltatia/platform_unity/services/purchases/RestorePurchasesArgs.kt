package com.beltatia.platform_unity.services.purchases

/**
 * The JSON sent to Unity's onPurchasesRestoreFinished, e.g.
 * {"success":true,"purchases":[{"sku":"gems_100","orderId":"GPA.1"}]}.
 */
data class RestorePurchasesArgs(val success: Boolean, val purchases: List<RestoredPurchase>)
