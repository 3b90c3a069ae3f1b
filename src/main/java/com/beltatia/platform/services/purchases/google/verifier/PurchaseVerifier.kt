/*
 * Bridges the callback-based ReceiptVerifier into a suspend call that returns true only for a
 * valid receipt. A valid receipt is stored in the purchased products, reported by success events
 * and then acknowledged; the game's success callback waits for the acknowledgement. Invalid
 * receipts and verification exceptions send analytics events and, outside a restore, a purchase
 * error.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Verifies a one-time product's receipt. Only a valid receipt grants it: it joins the purchased
 * products, is acknowledged, and then (outside a restore) reported as a success.
 */
internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {

    /**
     * Suspends until the verifier calls a listener method. It must call exactly one of them, once,
     * because a second resume throws IllegalStateException.
     */
    suspend fun validatePurchase(purchase: PurchaseCompat, isPurchaseRestore: Boolean): Boolean =
        suspendCoroutine { continuation ->
            receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
                override fun onValidReceipt(purchase: PurchaseCompat) {
                    // The stored entry replaces an equal one that is already held.
                    purchasedProductsManager.addPurchaseInfo(
                        PurchaseInfo(
                            purchase.sku, purchase.orderId, purchase.token, purchase.isSubscription,
                            purchase.subscriptionExpireTime, purchase.isFreeTrial, purchase.receiptType,
                            purchase.gameProductId
                        )
                    )
                    eventsSender.sendSuccessEvents(purchase, isPurchaseRestore)
                    // Acknowledgement can retry without limit, so onPurchaseSuccess may come well
                    // after validatePurchase returns.
                    purchaseAcknowledger.acknowledgePurchase(purchase) {
                        if (!isPurchaseRestore) {
                            billingListener.onPurchaseSuccess(purchase.sku, purchase.orderId)
                        }
                    }
                    // Resumes with true right after starting the acknowledgement, without waiting
                    // for it to finish.
                    continuation.resume(true)
                }

                override fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String) {
                    // errorCode goes only to the denied event; the game sees RECEIPT_INVALID with
                    // the message.
                    eventsSender.sendDeniedEvent(purchase, isPurchaseRestore, errorCode, errorMessage)
                    // In a restore, failures are not reported to the game and are only sent as
                    // events.
                    if (!isPurchaseRestore) {
                        billingListener.onPurchaseError(
                            PurchaseErrorResult(purchase.sku, PurchaseErrorType.RECEIPT_INVALID, errorMessage)
                        )
                    }
                    continuation.resume(false)
                }

                override fun onException(exception: Exception) {
                    eventsSender.sendFailedEvent(purchase, isPurchaseRestore, exception)
                    if (!isPurchaseRestore) {
                        // A missing exception message becomes "Failed to verify receipt" for the
                        // game.
                        billingListener.onPurchaseError(
                            PurchaseErrorResult(
                                purchase.sku, PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE,
                                exception.message ?: "Failed to verify receipt"
                            )
                        )
                    }
                    continuation.resume(false)
                }
            })
        }
}
