/*
 * Turns a purchases-update result from Google Play billing into verification work and, for
 * restores, a single final outcome for BillingListener. When the result is OK, every qualifying
 * purchase is verified in its own coroutine, and the outcomes are gathered with awaitAll. A
 * non-subscription purchase skips verification if it is already in the receipt verifier's verified
 * list and its SKU is not marked unfinished. Otherwise the SKU is saved as an unfinished
 * transaction, a payment analytics event is sent (except during a restore), and the purchase goes
 * to the matching verifier.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class UpdatePurchaseHandler internal constructor(
    private val billingAnalytics: BillingAnalytics,
    internal val billingListener: BillingListener,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    internal val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
) {

    fun handlePurchasesUpdate(
        resultCode: Int,
        purchasesList: List<PurchaseCompat>,
        isPurchaseRestore: Boolean
    ) {
        Logger.log(
            this,
            "handlePurchasesUpdate resultCode: " + BillingResponse.getByCode(resultCode).label
        )
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            // Dispatchers.Unconfined runs the coroutine on the caller's thread until its first
            // suspension point, so work can begin before handlePurchasesUpdate returns.
            CoroutineScope(Dispatchers.Unconfined).launch {
                val verifications : MutableList<Deferred<Boolean>> = mutableListOf()
                for (purchase in purchasesList) {
                    // Only purchases whose purchaseState equals 0 are verified. The others are
                    // skipped and do not affect the restore outcome.
                    if (purchase.purchaseState == 0) verifications.add(
                        async { processOKPurchase(purchase, isPurchaseRestore) })
                }
                val purchasesVerificationList = verifications.awaitAll()
                if (isPurchaseRestore) {
                    // Success requires no false results, so an empty list counts as success. For
                    // example, results [true, false] report a failed restore with an empty list.
                    if (!purchasesVerificationList.contains(false)) {
                        billingListener.onPurchasesRestoreFinished(true, purchasedProductsManager.getPurchasedProducts())
                    } else {
                        billingListener.onPurchasesRestoreFinished(false, emptyList())
                    }
                }
            }

        } else {
            // A non-OK result outside a restore produces no callback and no analytics event.
            if (isPurchaseRestore) {
                billingAnalytics.onRestoreFailed(resultCode, "failed")
                billingListener.onPurchasesRestoreFinished(false, emptyList())
            }
        }
    }

    suspend fun processOKPurchase(purchase: PurchaseCompat, isPurchaseRestore: Boolean) : Boolean {
        // onPaymentOk fires before verification, even for purchases whose verification later
        // fails.
        billingListener.onPaymentOk(purchase.sku, purchase.orderId)
        if (purchase.isSubscription) {
            // This replaces the purchase's expire time with the cached value for its SKU.
            purchase.subscriptionExpireTime = SubscriptionCache.getInstance()
                .getCachedSubscriptionExpirationTime(purchase.sku)
        }
        return validate(purchase, isPurchaseRestore)
    }

    private suspend fun validate(purchase: PurchaseCompat, isPurchaseRestore: Boolean): Boolean {
        // Subscriptions have no cache shortcut and are verified on every update.
        if (purchase.isSubscription) {
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            return subscriptionVerifier.validateSubscription(purchase, isPurchaseRestore)
        } else {
            // An already verified purchase that is not left unfinished needs no new validation
            val isVerifiedFromCache = !unfinishedTransactionsManager.getUnfinishedTransactions()
                .contains(purchase.sku) && receiptVerifier.getVerifiedPurchases()
                .any { it.id == purchase.id }
            // A cache hit returns true with no analytics event and no new unfinished record.
            if (isVerifiedFromCache) {
                return true
            }
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            return purchaseVerifier.validatePurchase(purchase, isPurchaseRestore)
        }
    }

    private fun sendPaymentSucceededEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        if (!isPurchaseRestore) {
            billingAnalytics.onPaymentSucceeded(
                purchase.sku,
                purchase.orderId,
                purchase.purchaseTime,
                purchase.gameProductId
            )
        }
    }
}
