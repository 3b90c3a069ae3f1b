/*
 * Fetches owned purchases in two chained async queries: in-app first, then subscriptions only
 * after the first succeeds. It merges the results, drops stored purchased products that Play no
 * longer reports, and passes the merged list to the listener with OK.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

/**
 * Asks Play for the owned one-time products and subscriptions and hands them on together. A
 * failed query is retried, except in a restore, which reports the failure. Purchases Play no
 * longer returns leave the purchased products.
 */
internal class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean
) : Runnable {

    override fun run() {
        query(BillingClient.ProductType.INAPP) { inApps ->
            query(BillingClient.ProductType.SUBS) { subs ->
                val purchases = inApps + subs
                // Pruning matches on purchase token. If Play returns t1 and t2 and the manager
                // holds t1 and t3, only t3 is removed. If both answers are empty, every stored
                // purchase is removed.
                val tokens = purchases.map { it.token }.toSet()
                purchasedProductsManager.getPurchasedProducts()
                    .filter { it.token !in tokens }
                    .forEach { purchasedProductsManager.removePurchaseInfo(it) }
                // Resets the backoff, so the next failure starts again from the shortest wait.
                retryHelper.resetWaitTime(OPERATION)
                listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, purchases)
            }
        }
    }

    private fun query(productType: String, onOk: (List<PurchaseCompat>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            when {
                result.responseCode == BillingClient.BillingResponseCode.OK ->
                    onOk(purchases.map { it.toPurchaseCompat(productType, currencyCode, gameProductId) })
                // In a restore, the first failed query ends the run: the listener gets Play's code
                // and an empty list, and nothing is pruned. Otherwise run restarts from the in-app
                // query after the wait.
                isRestore -> listener.onPurchasesUpdate(result.responseCode, emptyList())
                else -> retryHelper.retryInfinitely(OPERATION) { run() }
            }
        }
    }

    private companion object {
        /**
         * Every PurchaseQuery on the same RetryHelper uses this one name, so their retry waits
         * grow together.
         */
        const val OPERATION = "queryPurchases"
    }
}
