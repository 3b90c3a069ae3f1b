/*
 * Consumes Google purchases through a backend, treating SKUs missing from consumableSkus as
 * already done. consumeProduct filters, reports analytics, drops duplicate tokens and resets the
 * retry wait, then consumeProductInternal sends the request on a background coroutine and acts on
 * the result code. SUCCESS removes the purchase from the purchased-products manager and runs the
 * callback, KEEP_TRYING re-enters through the retry helper, and FAILURE only reports. The
 * in-flight token set is shared by the synchronized entry point and the coroutine, which lock on
 * the same instance.
 */
package com.beltatia.platform.services.purchases.google.consumer

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesStoreType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PurchaseConsumer(
    internal var consumableSkus: List<String>,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val server: PurchaseConsumerServer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper
) {
    // Tokens whose consumption is currently in progress
    private val tokensToBeConsumed = mutableSetOf<String>()
    /**
     * Locking the instance makes the token check and the add below atomic, so two calls with one
     * token cannot both start a request.
     */
    @Synchronized
    fun consumeProduct(purchase: GooglePurchase, onSuccess: () -> Unit) {
        // Non-consumable SKUs run the callback at once, with no analytics event and no request.
        if (isNonConsumable(purchase.sku)) {
            onSuccess()
            return
        }
        purchasesAnalytics.onConsumeRequested(
            purchase.sku,
            PurchasesStoreType.GOOGLE.name.lowercase(),
            purchase.gameProductId
        )
        Logger.log(this, "Consuming product; sku=${purchase.sku}")
        // Duplicates are matched by token, after the consume-requested event has already been
        // sent.
        if (isAlreadyConsuming(purchase.sku, purchase.token))
            return
        tokensToBeConsumed.add(purchase.token)
        // Each fresh call starts with a reset wait for this purchase's retry key; retries re-enter
        // consumeProductInternal and do not reset it.
        retryHelper.resetWaitTime(getRetryPurchaseConsumptionOperationName(purchase))
        consumeProductInternal(purchase, onSuccess)
    }

    private fun consumeProductInternal(purchase: GooglePurchase, onSuccess: () -> Unit) {
        // The request runs in a new scope on the IO dispatcher, so this returns before the result
        // is known and onSuccess runs on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result = server.consumePurchase(purchase)
            Logger.log(this, "onConsumeResponse resultCode: $result")
            // The token is released before the result is handled, so it is no longer held while a
            // KEEP_TRYING retry is pending.
            synchronized(this@PurchaseConsumer) { tokensToBeConsumed.remove(purchase.token) }
            when (result.code) {
                PurchaseConsumerResultCode.SUCCESS -> {
                    purchasedProductsManager.removePurchase(purchase)
                    purchasesAnalytics.onConsumeSucceeded(
                        purchase.sku,
                        retryHelper.getCurrentRetryCount(getRetryPurchaseConsumptionOperationName(purchase))
                    )
                    onSuccess()
                }

                // FAILURE ends the attempt with no retry and no onSuccess call; a null errorCode
                // is reported as 0.
                PurchaseConsumerResultCode.FAILURE -> {
                    Logger.log(this, "consume failed reason:${result.errorMessage}")
                    purchasesAnalytics.onConsumeFailed(
                        purchase.sku,
                        result.errorCode ?: 0,
                        "Consume failed reason: ${result.errorMessage}",
                        retryHelper.getCurrentRetryCount(getRetryPurchaseConsumptionOperationName(purchase))
                    )
                }

                PurchaseConsumerResultCode.KEEP_TRYING -> {
                    Logger.log(this, "consume failed reason:${result.errorMessage}")
                    purchasesAnalytics.onConsumeFailed(
                        purchase.sku,
                        result.errorCode ?: 0,
                        "Consume failed reason: ${result.errorMessage}",
                        retryHelper.getCurrentRetryCount(getRetryPurchaseConsumptionOperationName(purchase))
                    )
                    // Retries call consumeProductInternal directly, skipping the consumable and
                    // duplicate checks; the last block only writes a log line.
                    retryHelper.retry(
                        getRetryPurchaseConsumptionOperationName(purchase),
                        { consumeProductInternal(purchase, onSuccess) }
                    ) {
                        Logger.log(
                            this,
                            "Reached max retries when trying to consume purchase $purchase, error: ${result.errorMessage}"
                        )
                    }
                }
            }
        }
    }

    private fun isNonConsumable(sku: String) = !consumableSkus.contains(sku)

    private fun isAlreadyConsuming(sku: String, purchaseToken: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            purchasesAnalytics.onConsumeFailed(
                sku,
                PurchaseErrorType.ALREADY_CONSUMING.errorCode,
                "Already scheduled to be consumed",
                0
            )
            return true
        }
        return false
    }

    /**
     * Retry state is keyed by purchase id, not token: an id of 42 gives "consume_purchase:42".
     */
    internal fun getRetryPurchaseConsumptionOperationName(purchase: GooglePurchase) =
        "consume_purchase:${purchase.id}"
}
