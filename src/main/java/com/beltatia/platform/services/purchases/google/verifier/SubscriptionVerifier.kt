/*
 * Checks a Google Play subscription purchase with a receipt verifier and turns the outcome into a
 * suspending Boolean result. validateSubscription skips verification and returns true unless the
 * subscription expires within a day; otherwise it waits for one of three ReceiptVerifier
 * callbacks. A valid receipt saves free-trial data, advances the shared SubscriptionCache
 * expiration, records the purchase, sends events and acknowledges it, while an invalid receipt or
 * an exception returns false and reports an error. Restores never raise onPurchaseSuccess or
 * onPurchaseError on the billing listener.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.SubscriptionCache

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class SubscriptionVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger,
    private val freeTrialHandler: FreeTrialHandler
) {

    /**
     * Turns the callback-based verifyReceipt into a coroutine, so the caller stays suspended until
     * one of the callbacks calls resume.
     */
    suspend fun validateSubscription(purchase: PurchaseCompat,
                             isPurchaseRestore: Boolean): Boolean = suspendCoroutine { continuation ->
        if (!shouldVerifySubscription(purchase.subscriptionExpireTime)) {
            // A far-off expiration counts as still valid without contacting the verifier, and
            // nothing is cached, sent or acknowledged.
            continuation.resume(true)
            return@suspendCoroutine
        }

        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                val purchaseInfo = PurchaseInfo(
                    purchase.sku,
                    purchase.orderId,
                    purchase.token,
                    purchase.isSubscription,
                    purchase.subscriptionExpireTime,
                    purchase.isFreeTrial,
                    purchase.receiptType,
                    purchase.gameProductId
                )
                freeTrialHandler.saveFreeTrial(purchaseInfo)

                val cache = SubscriptionCache.getInstance()
                val cachedExpirationTime = cache.getCachedSubscriptionExpirationTime(purchase.sku)
                // Only a strictly later expiry updates the cache and notifies the listener. With a
                // cached 1000 and a new 2000 the cache is updated, but a repeat check that again
                // sees 2000 sends nothing.
                if (purchase.subscriptionExpireTime > cachedExpirationTime) {
                    cache.cacheSubscriptionExpirationTime(purchase.sku, purchase.subscriptionExpireTime)
                    billingListener.onSubscriptionExpirationUpdated(purchaseInfo)
                }

                purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                // The verification timestamp is refreshed for valid and invalid receipts, but
                // onException leaves it unchanged.
                cache.updateLastSubscriptionVerificationTimestamp(purchase.sku)
                eventsSender.sendSuccessEvents(purchase, isPurchaseRestore)
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    if (!isPurchaseRestore) {
                        billingListener.onPurchaseSuccess(purchase.sku, purchase.orderId)
                    }
                }
                // This runs as soon as acknowledgePurchase returns, so the result does not wait
                // for the acknowledgement callback if that callback runs later.
                continuation.resume(true)
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(purchase.sku)
                eventsSender.sendDeniedEvent(purchase, isPurchaseRestore, errorCode, errorMessage)
                if (!isPurchaseRestore) {
                    billingListener.onPurchaseError(PurchaseErrorResult(purchase.sku,
                            PurchaseErrorType.RECEIPT_INVALID, errorMessage))
                }
                continuation.resume(false)
            }

            override fun onException(exception: Exception) {
                eventsSender.sendFailedEvent(purchase, isPurchaseRestore, exception)
                if (!isPurchaseRestore) {
                    billingListener.onPurchaseError(PurchaseErrorResult(purchase.sku,
                            PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                            exception.message ?: "Failed to verify receipt"))
                }
                continuation.resume(false)
            }
        })
    }

    // Only subscriptions expiring within the next day are verified again
    private fun shouldVerifySubscription(expireTime: Long): Boolean {
        // An already-expired subscription gives a negative difference and is verified too. One
        // expiring in 30 hours gives 30h, which is not under 24h, so it is skipped.
        return expireTime - Date().time < TimeUnit.DAYS.toMillis(1)
    }
}
