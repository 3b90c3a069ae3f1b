/*
 * Collects the fields that one purchase flow reports to analytics. The constructor fixes the
 * location, price and game product id; setData later fills in the sku, currency and transaction
 * details from the verified purchase; toMap flattens them for each event.
 */
package com.beltatia.platform.services.purchases.analytics

/**
 * What one purchase flow has learned so far, sent with each of its analytics events.
 */
class BuyFlowAnalyticsData(
    private var sku: String,
    private val purchaseLocation: String,
    private var currencyCode: String,
    private val price: String,
    private val gameProductId: String?
) {
    /**
     * A null value keeps its key out of toMap, as for the other optional fields below.
     */
    var transactionId: String? = null
    var transactionDate: String? = null
    private var receiptType: String? = null
    private var validationRetryCount = 0

    fun setData(
        sku: String, currencyCode: String, orderId: String, purchaseTime: String,
        receiptType: String, validationRetryCount: Int
    ) {
        this.sku = sku
        this.currencyCode = currencyCode
        this.transactionId = orderId
        this.transactionDate = purchaseTime
        this.receiptType = receiptType
        this.validationRetryCount = validationRetryCount
    }

    /**
     * Builds a new map on each call. The five base keys are always present (validationRetryCount
     * is "0" before setData), and the four optional keys appear only when non-null.
     */
    fun toMap(): Map<String, String> {
        val map = mutableMapOf(
            "sku" to sku,
            "purchaseLocation" to purchaseLocation,
            "currencyCode" to currencyCode,
            "price" to price,
            "validationRetryCount" to validationRetryCount.toString()
        )
        gameProductId?.let { map["gameProductId"] = it }
        transactionId?.let { map["transactionId"] = it }
        transactionDate?.let { map["transactionDate"] = it }
        receiptType?.let { map["receiptType"] = it }
        return map
    }
}
