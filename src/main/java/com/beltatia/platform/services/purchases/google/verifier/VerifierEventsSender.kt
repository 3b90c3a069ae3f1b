/*
 * Turns each verification outcome into analytics calls: validated, denied by the verifier, or
 * failed to reach a verdict. A restore gets the receipt event and then a restore-wide success or
 * failure event; a purchase gets only the receipt event.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseCompat

/**
 * Sends the analytics events of a receipt verification, for a purchase or for a restore.
 */
class VerifierEventsSender(private val billingAnalytics: BillingAnalytics) {

    fun sendSuccessEvents(purchase: PurchaseCompat, isRestore: Boolean) {
        if (isRestore) {
            billingAnalytics.onRestoreReceiptValidated(purchase)
            billingAnalytics.onRestoreSucceeded(purchase)
        } else {
            billingAnalytics.onReceiptValidated(purchase)
        }
    }

    fun sendDeniedEvent(purchase: PurchaseCompat, isRestore: Boolean, errorCode: Int, errorMessage: String) {
        if (isRestore) {
            billingAnalytics.onRestoreReceiptNotValidated(purchase, errorCode, errorMessage)
            // The restore-wide failure carries only the code and message, not the purchase.
            billingAnalytics.onRestoreFailed(errorCode, errorMessage)
        } else {
            billingAnalytics.onReceiptNotValidated(purchase, errorCode, errorMessage)
        }
    }

    fun sendFailedEvent(purchase: PurchaseCompat, isRestore: Boolean, exception: Exception) {
        // Every failure uses this one code; the exception supplies only the text.
        val errorCode = PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE.errorCode
        // Falls back to toString when there is no message, e.g. a bare IOException gives
        // "java.io.IOException".
        val errorMessage = exception.message ?: exception.toString()
        if (isRestore) {
            billingAnalytics.onRestoreFailedToValidate(purchase, errorCode, errorMessage)
            billingAnalytics.onRestoreFailed(errorCode, errorMessage)
        } else {
            billingAnalytics.onFailedToValidate(purchase, errorCode, errorMessage)
        }
    }
}
