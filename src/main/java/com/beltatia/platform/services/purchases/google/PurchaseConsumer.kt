/*
 * Consumes Google Play purchases of consumable SKUs and keeps doing so until the billing client
 * reports success. A call to consumeProduct passes only SKUs listed in consumableSkus on to
 * consume. Consume records the purchase token and then sends an asynchronous consume request. The
 * listener built for that request reacts to the result: on success it removes the stored purchase
 * info, reports to analytics and invokes the caller's callback, and on failure it schedules the
 * same request again through RetryHelper. The billingClient property must be set before any
 * consumable SKU reaches consume.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

class PurchaseConsumer(
    consumableSkus: List<String>,
    billingAnalytics: BillingAnalytics,
    purchasedProductsManager: PurchasedProductsManager,
    retryHelper: RetryHelper
) {

    private val billingAnalytics: BillingAnalytics
    private val purchasedProductsManager: PurchasedProductsManager
    /**
     * Membership in this list decides the path: a SKU not listed here is reported as done at once,
     * without any billing call.
     */
    internal var consumableSkus: List<String>
    lateinit var billingClient: BillingClient
    /**
     * Holds the tokens that have a consume request in flight. A token leaves this set when its
     * first response arrives, whatever the result.
     */
    private val tokensToBeConsumed: MutableSet<String> = LinkedHashSet<String>()
    private val retryHelper: RetryHelper

    init {
        this.consumableSkus = consumableSkus
        this.billingAnalytics = billingAnalytics
        this.purchasedProductsManager = purchasedProductsManager
        this.retryHelper = retryHelper
    }

    /**
     * For a non-consumable SKU, onSuccess runs synchronously on the caller's thread and no
     * analytics event is sent.
     */
    fun consumeProduct(purchase: PurchaseInfo, onSuccess: () -> Unit) {
        if (isNonConsumable(purchase.sku)) {
            onSuccess()
            return
        }

        billingAnalytics.onConsumeRequested(purchase.sku, purchase.gameProductId)
        Logger.log(this, "Consuming product; sku=" + purchase.sku)
        consume(purchase, onSuccess)
    }

    private fun isNonConsumable(sku: String): Boolean {
        return !consumableSkus.contains(sku)

    }

    /**
     * Synchronizing makes the check and the add one step, so two concurrent calls for the same
     * token cannot both start a request.
     */
    @Synchronized
    private fun consume(purchase: PurchaseInfo, onSuccess: () -> Unit) {
        // A duplicate call returns here without ever invoking its own onSuccess; only the first
        // caller's callback can fire.
        if (isAlreadyConsuming(purchase.sku, purchase.token)) {
            return
        }

        tokensToBeConsumed.add(purchase.token)
        // The wait time is reset only when a new consume starts, not before each retry.
        retryHelper.resetWaitTime("consumePurchase")
        val consumeListener = getConsumeListener(purchase, onSuccess)

        consumePurchase(purchase.token, consumeListener)
    }

    fun getConsumeListener(purchase: PurchaseInfo, onSuccess: () -> Unit): ConsumeResponseListener {
        return ConsumeResponseListener { billingResult, _ ->
            Logger.log(
                purchase,
                "onConsumeResponse resultCode: " + BillingResponse.getByCode(billingResult.responseCode).label
            )
            // Removing the token on every result means that, after a failed response, a fresh
            // consumeProduct call for the same token is not rejected as a duplicate.
            tokensToBeConsumed.remove(purchase.token)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The info passed here is a new PurchaseInfo built from the same seven fields as
                // the consumed purchase.
                purchasedProductsManager.removePurchaseInfo(
                    PurchaseInfo(
                        purchase.sku,
                        purchase.orderId,
                        purchase.token,
                        purchase.isSubscription,
                        purchase.subscriptionExpireTime,
                        purchase.isFreeTrial,
                        purchase.receiptType
                    )
                )
                billingAnalytics.onConsumeSucceeded(purchase.sku)
                onSuccess()
            } else {
                Logger.log(
                    purchase,
                    "consume failed reason:" + billingResult.debugMessage
                )
                // Each retry calls consumePurchase directly with a new listener, skipping the
                // duplicate check and the wait-time reset. The loop therefore repeats until a
                // response reports OK.
                retryHelper.retryInfinitely(
                    "consumePurchase"
                ) {
                    consumePurchase(purchase.token, getConsumeListener(purchase, onSuccess))
                }
            }
        }
    }

    private fun isAlreadyConsuming(sku: String, purchaseToken: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(
                this,
                "Token was already scheduled to be consumed - skipping..."
            )
            billingAnalytics.onConsumeFailed(
                sku,
                PurchaseErrorType.ALREADY_CONSUMING.errorCode,
                "Already scheduled to be consumed"
            )
            return true
        }
        return false
    }

    /**
     * Sends only the token. The result arrives later on the given listener, not as a return value.
     */
    fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(params, onConsumeListener)
    }
}
