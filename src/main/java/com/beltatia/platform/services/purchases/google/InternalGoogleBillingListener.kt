/*
 * Forwards each billing callback it overrides to the wrapped listener, reposting the call onto the
 * main thread through one Handler bound to the main Looper. Most callbacks are logged on the
 * calling thread before posting, while onBillingStarted and onConsumeFinished are posted without
 * logging. Purchase errors are also reported to analytics. Posting is asynchronous, so the wrapped
 * listener receives calls later, in the order they were posted.
 */
package com.beltatia.platform.services.purchases.google

import android.os.Handler
import android.os.Looper
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

// Delegates implementation of BillingListener interface to wrapped BillingListener instance.
// Adds post() execution, so the callbacks runs on main thread.
class InternalGoogleBillingListener(
    private val wrappedListener: BillingListener,
    private val billingAnalytics: BillingAnalytics
) : BillingListener {

    /**
     * Created once per instance; getMainLooper works from any thread, so construction need not
     * happen on the main thread, and posted blocks run in FIFO order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onProductsUpdateFinished(skusNotLoaded: List<String>) {
        Logger.log(this, "onProductsUpdateFinished; ${skusNotLoaded.size} skus not loaded")
        mainHandler.post { wrappedListener.onProductsUpdateFinished(skusNotLoaded) }
    }

    override fun onProductsUpdateFailed(errorReason: String) {
        Logger.log(this, "onProductsUpdateFailed; errorReason=$errorReason")
        mainHandler.post { wrappedListener.onProductsUpdateFailed(errorReason) }
    }

    override fun onPurchasesDisabled(errorReason: String) {
        Logger.log(this, "onPurchasesDisabled; errorReason=$errorReason")
        mainHandler.post { wrappedListener.onPurchasesDisabled(errorReason) }
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseInfo>) {
        Logger.log(this, "onPurchasesRestoreFinished; success=$success")
        // The purchases list reference is captured by the lambda rather than copied, so the
        // wrapped listener sees the list as it is when the block runs.
        mainHandler.post { wrappedListener.onPurchasesRestoreFinished(success, purchases) }
    }

    override fun onPurchaseSuccess(sku: String, orderId: String) {
        Logger.log(this, "onPurchaseSuccess")
        mainHandler.post { wrappedListener.onPurchaseSuccess(sku, orderId) }
    }

    override fun onPaymentOk(sku: String, orderId: String) {
        Logger.log(this, "onPaymentOk")
        mainHandler.post { wrappedListener.onPaymentOk(sku, orderId) }
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError; errorReason=${result.errorMessage}")
        mainHandler.post { wrappedListener.onPurchaseError(result) }
        // Runs on the caller's thread outside the posted block, so analytics does not wait for the
        // wrapped listener to handle the error.
        billingAnalytics.onPurchaseFailed(result.sku, result.type.errorCode, result.errorMessage)
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated")
        mainHandler.post { wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo) }
    }

    /**
     * Unlike the result callbacks above, this and onConsumeFinished are forwarded without any log
     * line.
     */
    override fun onBillingStarted(isAvailable: Boolean) {
        mainHandler.post { wrappedListener.onBillingStarted(isAvailable) }
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, isSuccess: Boolean) {
        mainHandler.post { wrappedListener.onConsumeFinished(consumeInfo, isSuccess) }
    }

}
