package com.android.billingclient.api

/**
 * Test code's hand on the Play Billing stand-in: makes purchase flows end paid (or pending) and
 * shows the purchases the account owns.
 */
object PlayTestAccount {
    fun pay(pending: Boolean = false) {
        BillingClient.paid = true
        BillingClient.pending = pending
    }

    fun owned(): List<Purchase> = synchronized(BillingClient.owned) { BillingClient.owned.keys.toList() }

    fun reset() {
        BillingClient.paid = false
        BillingClient.pending = false
        BillingClient.owned.clear()
    }
}
