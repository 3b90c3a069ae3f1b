/*
 * Abstracts the Play API used for products. queryProductDetails fetches raw product objects for
 * one item type, addProducts stores them, and the getters and setDetails read them back as
 * ProductInfo or purchase parameters.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.beltatia.platform.services.purchases.ProductInfo

/**
 * The store's products as loaded from Play, and how a purchase flow names them.
 */
interface ProductsManager {
    fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String)
    fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String)
    fun getProductInfoList(): List<ProductInfo>
    fun getProductInfo(productId: String): ProductInfo?
    fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<*>) -> Unit
    )
    fun isEmpty(): Boolean
    /**
     * The elements are whatever the implementation's query returned, hence List<*>.
     */
    fun addProducts(newProducts: List<*>)
}
