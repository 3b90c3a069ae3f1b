package com.beltatia.platform.services.purchases.google

/**
 * After the products are loaded, asks Play for the purchases the player owns.
 */
class ProductsUpdateCallback(private val billing: GoogleBilling) : () -> Unit {
    override fun invoke() {
        billing.queryPurchases(false, PurchasesQueryListener(billing))
    }
}
