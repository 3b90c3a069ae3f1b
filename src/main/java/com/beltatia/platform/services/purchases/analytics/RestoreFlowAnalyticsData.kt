package com.beltatia.platform.services.purchases.analytics

/**
 * The last restored purchase of a restore flow, sent with the restore analytics events.
 */
class RestoreFlowAnalyticsData {
    private val data = mutableMapOf<String, String>()

    fun setData(
        sku: String, currencyCode: String, orderId: String, purchaseTime: String,
        receiptType: String, validationRetryCount: Int
    ) {
        data["sku"] = sku
        data["currencyCode"] = currencyCode
        data["transactionId"] = orderId
        data["transactionDate"] = purchaseTime
        data["receiptType"] = receiptType
        data["validationRetryCount"] = validationRetryCount.toString()
    }

    fun toMap(): Map<String, String> = data.toMap()
}
