/*
 * Receives the result code and the owned purchases from a purchases query.
 */
package com.beltatia.platform.services.purchases.google

interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>)
}
