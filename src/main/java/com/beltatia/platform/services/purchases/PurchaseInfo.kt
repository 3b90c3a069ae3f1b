/*
 * Holds one store purchase's details, such as SKU, order, token, subscription and trial flags and
 * receipt type. Equality and hashing use only sku, orderId and token.
 */
package com.beltatia.platform.services.purchases

class PurchaseInfo @JvmOverloads constructor(
    val sku: String,
    val orderId: String = "",
    val token: String = "",
    val isSubscription: Boolean = false,
    val subscriptionExpireTime: Long = 0L,
    val isFreeTrial: Boolean = false,
    var receiptType: ReceiptType = ReceiptType.PRODUCTION,
    val gameProductId: String? = null,
    val errorCode: Int = 0
    ) {
    /**
     * Two instances with the same sku, orderId and token are equal even if receiptType, expiry or
     * errorCode differ; hashCode mixes the same three fields, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? PurchaseInfo)?.let {
            sku == it.sku && orderId == it.orderId && token == it.token
        } ?: false
    }

    override fun hashCode(): Int {
        var result = sku.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + token.hashCode()
        return result
    }
}
