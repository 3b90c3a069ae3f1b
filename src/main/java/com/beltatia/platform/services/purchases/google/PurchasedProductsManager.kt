package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.purchases.PurchaseInfo

/**
 * The purchases verified in this process and still owned.
 */
class PurchasedProductsManager {
    private val purchases = LinkedHashSet<PurchaseInfo>()

    @Synchronized
    fun getPurchasedProducts(): List<PurchaseInfo> = purchases.toList()

    @Synchronized
    fun getPurchase(sku: String): PurchaseInfo? = purchases.lastOrNull { it.sku == sku }

    @Synchronized
    fun addPurchaseInfo(purchaseInfo: PurchaseInfo) {
        // Replaces an equal entry, so a re-verified subscription keeps its newest expiry.
        purchases.remove(purchaseInfo)
        purchases.add(purchaseInfo)
    }

    @Synchronized
    fun removePurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchases.remove(purchaseInfo)
    }
}
