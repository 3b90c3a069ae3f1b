/*
 * Passes a restore query's result to the purchase handler, flagged as a restore.
 */
package com.beltatia.platform.services.purchases.google

class RestorePurchasesCallback(private val billing: GoogleBilling) : OnQueryPurchasesListener {
    override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>) {
        billing.purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true)
    }
}
