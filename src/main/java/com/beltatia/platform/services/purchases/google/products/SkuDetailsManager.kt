/*
 * Keeps the SkuDetails of the last loaded batch in a map by sku, converts them to ProductInfo on
 * each read, and puts them into purchase-flow parameters.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

/**
 * ProductsManager on Play's older SkuDetails API, for a Play Store without product details.
 */
class SkuDetailsManager : ProductsManager {

    /**
     * Empty until addProducts runs.
     */
    private var products: Map<String, SkuDetails> = emptyMap()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // An unknown productId leaves the builder without SkuDetails.
        products[productId]?.let { purchaseParams.setSkuDetails(it) }
    }

    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        // Sets the old token as the subscription being replaced, with time proration.
        purchaseParams.setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(
                    BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                )
                .build()
        )
    }

    /**
     * Builds new ProductInfo objects on each call, in the order the products were added.
     */
    override fun getProductInfoList(): List<ProductInfo> = products.values.map { it.toProductInfo() }

    override fun getProductInfo(productId: String): ProductInfo? = products[productId]?.toProductInfo()

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<*>) -> Unit
    ) {
        val params = SkuDetailsParams.newBuilder().setSkusList(productIdList).setType(itemType).build()
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            listener(result, skuDetailsList.orEmpty())
        }
    }

    override fun isEmpty(): Boolean = products.isEmpty()

    override fun addProducts(newProducts: List<*>) {
        // Replaces all earlier products rather than merging them. Every element must be a
        // SkuDetails, or the cast throws ClassCastException; for duplicate skus, the last one is
        // kept.
        products = newProducts.map { it as SkuDetails }.associateBy { it.sku }
    }
}
