/*
 * Converts Play's product objects, from either the product-details API or the older SkuDetails
 * API, into the game's ProductInfo.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductType

/**
 * A one-time product's price, or the first pricing phase of a subscription's first offer.
 */
fun ProductDetails.toProductInfo(): ProductInfo {
    val oneTime = oneTimePurchaseOfferDetails
    // Used only when there is no one-time offer; the first phase may be an introductory price
    // rather than the recurring one.
    val phase = subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
    return ProductInfo(
        title,
        description,
        oneTime?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0L,
        productId,
        oneTime?.formattedPrice ?: phase?.formattedPrice ?: "",
        productType.toProductType(),
        oneTime?.priceCurrencyCode ?: phase?.priceCurrencyCode ?: ""
    )
}

fun SkuDetails.toProductInfo(): ProductInfo =
    ProductInfo(title, description, priceAmountMicros, sku, price, type.toProductType(), priceCurrencyCode)

/**
 * Any product type other than subscriptions, including an unexpected value, maps to IN_APP.
 */
private fun String.toProductType() =
    if (this == BillingClient.ProductType.SUBS) ProductType.SUBSCRIPTION else ProductType.IN_APP
