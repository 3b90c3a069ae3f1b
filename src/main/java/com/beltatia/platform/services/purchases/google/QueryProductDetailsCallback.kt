package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * Takes Play's product answer: stores the products, tells which skus did not load, then goes on
 * with onComplete. A failed answer is retried.
 */
class QueryProductDetailsCallback(
    private val billing: GoogleBilling,
    private val onComplete: () -> Unit
) : (BillingResult, List<*>) -> Unit {

    override fun invoke(result: BillingResult, products: List<*>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            billing.productsManager.addProducts(products)
            billing.productsManager.getProductInfoList().firstOrNull()?.let { billing.currencyCode = it.currencyCode }
            billing.billingListener.onProductsUpdateFinished(billing.getNotLoadedSkus())
            onComplete()
        } else {
            billing.handleProductsListUpdateError(result, onComplete)
        }
    }
}
