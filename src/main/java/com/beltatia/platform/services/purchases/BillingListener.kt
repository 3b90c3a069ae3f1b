package com.beltatia.platform.services.purchases

/**
 * Receives billing outcomes. The factory wraps it together with analytics in an
 * InternalGoogleBillingListener instead of calling it directly.
 */
interface BillingListener {
    fun onPurchaseSuccess(sku: String, orderId: String)
    fun onPaymentOk(sku: String, orderId: String)
    fun onPurchaseError(error: PurchaseErrorResult)
    fun onPurchasesRestoreFinished(succeed: Boolean, purchases: List<PurchaseInfo>)
    fun onProductsUpdateFinished(productsThatFailedToUpdate: List<String>)
    fun onProductsUpdateFailed(errorReason: String)
    fun onPurchasesDisabled(errorReason: String)
    fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo)

    // The older wrapper's callbacks. Only the Java wrapper's listener acts on them.
    fun onBillingStarted(isAvailable: Boolean) {}
    fun onProductsUpdateFinished(result: Boolean) {}
    fun onPurchasesUpdateFinished(status: Boolean) {}
    fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: PurchaseResult) {}
    fun onConsumeFinished(consumeInfo: ConsumeInfo, isSuccess: Boolean) {}
    fun onCancelProduct(productId: String) {}
    fun onRefundProduct(productId: String) {}
    fun onException(e: Exception) {}

    /**
     * A purchase's outcome for the older wrapper: SUCCESS, or the PurchaseErrorType of the same name.
     */
    enum class PurchaseResult {
        SUCCESS, FAILED, USER_CANCELED, PURCHASE_PENDING, ALREADY_CONSUMING, RECEIPT_INVALID, RECEIPT_FAILED_TO_VALIDATE
    }
}
