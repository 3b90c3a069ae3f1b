package com.beltatia.platform.services.purchases

/**
 * Receives billing outcomes. The factory wraps it together with analytics in an
 * InternalGoogleBillingListener instead of calling it directly.
 */
interface BillingListener {
    fun onPurchaseSuccess(sku: String, orderID: String)
    fun onPaymentOk(sku: String, orderID: String)
    fun onPurchaseError(error: PurchaseErrorResult)
    fun onPurchasesRestoreFinished(succeed: Boolean, purchases: List<PurchaseInfo>)
    fun onProductsUpdateFinished(productsThatFailedToUpdate: List<String>)
    fun onProductsUpdateFailed(errorReason: String)
    fun onPurchasesDisabled(errorReason: String)
    fun onSubscriptionExpirationUpdated(productInfo: PurchaseInfo)

}
