/*
 * Caches Google Play ProductDetails by product id and uses them to fill billing flow parameters
 * and to build ProductInfo values. queryProductDetails fetches details for a list of ids of one
 * product type and hands the raw list to a listener without storing it. Only after that list is
 * passed to addProducts do setDetails, getProductInfo and getProductInfoList see those products.
 * setUpdateParams adds subscription replacement settings to the same builder that setDetails
 * fills.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

class ProductDetailsManager : ProductsManager {

    /**
     * Each call to addProducts replaces this map as a whole; entries are never merged.
     */
    private var products: Map<String, ProductDetails> = emptyMap()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // An id that is not cached leaves purchaseParams unchanged.
        products[productId]?.let {
            val productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(it)
            // Only the first subscription offer's token is used. Products without subscription
            // offer details get no token.
            it.subscriptionOfferDetails?.firstOrNull()?.offerToken?.let {
                productDetailsParamsBuilder.setOfferToken(it)
            }
            purchaseParams.setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
        }
    }

    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setSubscriptionReplacementMode(
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
            )
            .build()

        purchaseParams.setSubscriptionUpdateParams(updateParams)
    }

    override fun getProductInfoList(): List<ProductInfo> {
        return products.map { it.value.toProductInfo() }
    }

    override fun getProductInfo(productId: String): ProductInfo? {
        return products[productId]?.toProductInfo()
    }

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<*>) -> Unit
    ) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIdList.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(itemType)
                            .build()
                    }
                )
                .build()

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult, result ->
            listener(billingResult, result.productDetailsList)
        }
    }

    override fun isEmpty(): Boolean {
        return products.isEmpty()
    }

    override fun addProducts(newProducts: List<*>) {
        // Each element is cast to ProductDetails, so any other element type throws
        // ClassCastException. When two entries share a productId, associateBy keeps the last one.
        products = newProducts.map { it as ProductDetails }.associateBy { it.productId }
    }

}
