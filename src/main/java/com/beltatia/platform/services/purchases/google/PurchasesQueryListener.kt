/*
 * Passes purchase query results to the billing's purchase handler, always flagged as not being a
 * restore.
 */
package com.beltatia.platform.services.purchases.google

class PurchasesQueryListener(private val billing: GoogleBilling) : OnQueryPurchasesListener {

    override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>) {
        billing.purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false)
    }
}
