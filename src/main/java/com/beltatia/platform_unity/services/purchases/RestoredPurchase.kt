package com.beltatia.platform_unity.services.purchases

/**
 * One restored purchase in the JSON sent to Unity's onPurchasesRestoreFinished.
 */
data class RestoredPurchase(val sku: String, val orderId: String)
