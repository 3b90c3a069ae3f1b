package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.ReceiptType

// A data structure that mimics the Google Play purchase object.
data class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val originalOrderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var subscriptionExpireTime: Long,
    val isAutoRenewing: Boolean,
    var isFreeTrial: Boolean = false,
    var account: String = "",
    var isUpgraded: Boolean = false,
    var cancellationDateTime: Long = 0L,
    var receiptType: ReceiptType = ReceiptType.PRODUCTION,
    var gameProductId: String? = null,
    var validationRetryCount: Int,
    private val originalPurchase: Purchase?
) {
    /**
     * Combines order id and token with a slash, e.g. orderId "A1" and token "t9" give "A1/t9". An
     * empty orderId still yields a distinct id through the token.
     */
    val id: String get() = "$orderId/$token"
    /**
     * "subs" is Play Billing's subscription item type. Any other value counts as a
     * non-subscription.
     */
    val isSubscription: Boolean get() = itemType == "subs"

    companion object {
        // Purchase state
        const val PURCHASED: Int = 0
        const val CANCELED: Int = 1
        const val REFUNDED: Int = 2
        const val PENDING: Int = 4
    }

    // hashCode is tied to the wrapped Google purchase object, when there is one
    override fun hashCode() = originalPurchase?.hashCode() ?: super.hashCode()

    // Compares by hash code only, without checking the type.
    override fun equals(other: Any?) = other != null && hashCode() == other.hashCode()
}
