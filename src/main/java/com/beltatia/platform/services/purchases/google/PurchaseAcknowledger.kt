/*
 * Acknowledges a purchase through the BillingClient given by setBillingClient and calls back once
 * Play accepts. Otherwise it reschedules the same call with RetryHelper's growing wait.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.Logger

/**
 * Acknowledges verified purchases to Play (unacknowledged ones are refunded after three days),
 * retrying until Play accepts.
 */
class PurchaseAcknowledger(private val retryHelper: RetryHelper) {
    /**
     * Must be set by setBillingClient before acknowledgePurchase, or the call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    fun setBillingClient(billingClient: BillingClient) {
        this.billingClient = billingClient
    }

    fun acknowledgePurchase(purchase: PurchaseCompat, onAcknowledged: () -> Unit) {
        // A purchase that is already acknowledged skips Play and calls back at once.
        if (purchase.isAcknowledged) {
            onAcknowledged()
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
        billingClient.acknowledgePurchase(params) { result ->
            Logger.log(this, "onAcknowledgePurchaseResponse: " + BillingResponse.getByCode(result.responseCode).label)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                retryHelper.resetWaitTime(OPERATION + purchase.token)
                onAcknowledged()
            } else {
                // The wait key includes the token, so each purchase backs off on its own: 500,
                // 1000, 2000 ms and so on, up to 60000 ms. The wait resets once Play accepts. The
                // retry reuses the same PurchaseCompat, so it goes to Play again.
                retryHelper.retryInfinitely(OPERATION + purchase.token) { acknowledgePurchase(purchase, onAcknowledged) }
            }
        }
    }

    private companion object {
        const val OPERATION = "acknowledgePurchase:"
    }
}
