/*
 * Turns billing callbacks into analytics events, attaching the data gathered so far for the
 * purchase or restore in progress. Buy flows keep one record per SKU: start, payment-success and
 * consume-request calls create it if absent, validation calls fill it from the purchase, and
 * PurchaseSucceeded or PurchaseFailed send their event and then null it. Restores share a single
 * record that a restore request replaces. Event names join a fixed prefix, a stage prefix and an
 * event word. productsManager must be assigned before any call that creates a buy record.
 */
package com.beltatia.platform.services.purchases.analytics

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.products.ProductsManager

class BillingAnalytics(private val analyticsManager: IAnalyticsManager) {

    /**
     * Read only when setupBuyData creates a record; as a lateinit property it throws
     * UninitializedPropertyAccessException if that happens before assignment.
     */
    lateinit var productsManager: ProductsManager

    /**
     * Keyed by SKU; a null value marks a finished flow, and setupBuyData treats it like a missing
     * key, so the next flow for that SKU starts with a new record.
     */
    private var buyFlowData = mutableMapOf<String, BuyFlowAnalyticsData?>()

    /**
     * Replaced on each restore request and never nulled, so the restore events after it all read
     * and fill this one object.
     */
    private var restoreFlowData = RestoreFlowAnalyticsData()

    /**
     * Creates a record only when none exists, so a record made earlier keeps its first purchase
     * location and game product id; missing product info gives "Unknown" for currency and price.
     */
    fun setupBuyData(sku: String, purchaseLocation: String, gameProductId: String?) {
        buyFlowData[sku] ?: run {
            val productInfo = productsManager.getProductInfo(sku)
            buyFlowData[sku] = BuyFlowAnalyticsData(
                sku,
                purchaseLocation,
                productInfo?.currencyCode ?: "Unknown",
                productInfo?.price ?: "Unknown",
                gameProductId
            )
        }
    }

    fun onPurchaseStarted(sku: String, purchaseLocation: String, gameProductId: String?) {

        // The record is created before sending so the start event carries SKU, location, currency
        // and price; for example the name becomes "purchases:FlowStart_PurchaseStarted".
        setupBuyData(sku, purchaseLocation, gameProductId)

        analyticsManager.sendEvent(
            EVENT_PREFIX + START_PREFIX + "PurchaseStarted",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
    }

    fun onPaymentSucceeded(
        sku: String, transactionId: String, transactionTimestamp: Long, gameProductId: String?
    ) {
        // The "pending purchase" location is used only when no record exists yet for this SKU, for
        // example when no start call came first.
        setupBuyData(sku, "pending purchase", gameProductId)

        // Runs after setupBuyData, so the record is present; the timestamp is stored as its
        // decimal string, e.g. 1500 becomes "1500".
        buyFlowData[sku]?.transactionId = transactionId
        buyFlowData[sku]?.transactionDate = transactionTimestamp.toString()

        analyticsManager.sendEvent(
            EVENT_PREFIX + PRE_VALIDATION_PREFIX + "PaymentSucceeded",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
    }

    /**
     * Unlike the start, payment and consume-request calls, this one never creates a record, so
     * with no record for the SKU the event goes out with an empty map.
     */
    fun onProductNotLoaded(sku: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + PRE_VALIDATION_PREFIX + "ProductNotLoaded",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
    }

    fun onPurchaseCanceled(sku: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + PRE_VALIDATION_PREFIX + "PurchaseCancelled",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
    }

    /**
     * With no record, the event carries only errorCode and errorReason.
     */
    fun onPaymentFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + PRE_VALIDATION_PREFIX + "PaymentFailed",
            getDataWithError(
                buyFlowData[sku]?.toMap() ?: emptyMap(),
                errorCode, errorReason
            )
        )
    }

    fun onReceiptValidated(purchase: PurchaseCompat) {
        // The record is filled only if one exists, including the validation retry count; otherwise
        // the event is sent with empty data.
        buyFlowData[purchase.sku]?.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )

        analyticsManager.sendEvent(
            EVENT_PREFIX + SERVER_RESPONSE_PREFIX + "ReceiptValidated",
            buyFlowData[purchase.sku]?.toMap() ?: emptyMap()
        )
    }

    fun onReceiptNotValidated(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        // Same fill as a successful validation, so the error event also carries the order and
        // receipt details.
        buyFlowData[purchase.sku]?.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )

        analyticsManager.sendEvent(
            EVENT_PREFIX + SERVER_RESPONSE_PREFIX + "ReceiptNotValidated",
            getDataWithError(
                buyFlowData[purchase.sku]?.toMap() ?: emptyMap(),
                errorCode, errorReason
            )
        )
    }

    fun onFailedToValidate(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        buyFlowData[purchase.sku]?.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )

        analyticsManager.sendEvent(
            EVENT_PREFIX + SERVER_RESPONSE_PREFIX + "FailedToValidate",
            getDataWithError(
                buyFlowData[purchase.sku]?.toMap() ?: emptyMap(),
                errorCode, errorReason
            )
        )
    }

    fun onConsumeRequested(sku: String, gameProductId: String?) {
        // "late consume" becomes the location only when the record was already nulled or never
        // made.
        setupBuyData(sku, "late consume", gameProductId)

        analyticsManager.sendEvent(
            EVENT_PREFIX + POST_VALIDATION_PREFIX + "ConsumeRequested",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
    }

    fun onConsumeSucceeded(sku: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + STATUS_PREFIX + "ConsumeSucceeded",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
    }

    fun onConsumeFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + STATUS_PREFIX + "ConsumeFailed",
            getDataWithError(
                buyFlowData[sku]?.toMap() ?: emptyMap(),
                errorCode,
                errorReason
            )
        )
    }

    fun onPurchaseSucceeded(sku: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + END_PREFIX + "PurchaseSucceeded",
            buyFlowData[sku]?.toMap() ?: emptyMap()
        )
        // Cleared after sending, so the end event still holds the data while the next purchase of
        // this SKU starts a new record; the key itself stays in the map.
        buyFlowData[sku] = null
    }

    fun onPurchaseFailed(sku: String, errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + END_PREFIX + "PurchaseFailed",
            getDataWithError(
                buyFlowData[sku]?.toMap() ?: emptyMap(),
                errorCode, errorReason
            )
        )
        // Cleared as on success, so a failure also ends the buy flow for this SKU.
        buyFlowData[sku] = null
    }

    // RESTORE FLOW
    fun onRestoreRequested() {
        // A new record per restore request, so values from an earlier restore do not leak into
        // this one.
        restoreFlowData = RestoreFlowAnalyticsData()
        analyticsManager.sendEvent(
            EVENT_PREFIX + START_PREFIX + "RestoreRequested",
            restoreFlowData.toMap()
        )
    }

    fun onRestoreReceiptValidated(purchase: PurchaseCompat) {
        // Each restored purchase is written into the same shared record, so events about different
        // purchases reuse one object.
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )
        analyticsManager.sendEvent(
            EVENT_PREFIX + SERVER_RESPONSE_PREFIX + "RestoreReceiptValidated",
            restoreFlowData.toMap()
        )
    }

    fun onRestoreReceiptNotValidated(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )
        analyticsManager.sendEvent(
            EVENT_PREFIX + SERVER_RESPONSE_PREFIX + "RestoreReceiptNotValidated",
            getDataWithError(
                restoreFlowData.toMap(),
                errorCode, errorReason
            )
        )
    }

    fun onRestoreFailedToValidate(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )
        analyticsManager.sendEvent(
            EVENT_PREFIX + SERVER_RESPONSE_PREFIX + "RestoreFailedToValidate",
            getDataWithError(
                restoreFlowData.toMap(),
                errorCode, errorReason
            )
        )
    }

    fun onRestoreSucceeded(purchase: PurchaseCompat) {
        restoreFlowData.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime.toString(),
            purchase.receiptType.toString(),
            purchase.validationRetryCount
        )
        analyticsManager.sendEvent(
            EVENT_PREFIX + END_PREFIX + "RestoreSucceeded",
            restoreFlowData.toMap()
        )
    }

    /**
     * Takes no purchase, so the event carries whatever the record holds from the last restored
     * purchase, or the fresh record if none was seen.
     */
    fun onRestoreFailed(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(
            EVENT_PREFIX + END_PREFIX + "RestoreFailed",
            getDataWithError(
                restoreFlowData.toMap(),
                errorCode, errorReason
            )
        )
    }

    private fun getDataWithError(
        data: Map<String, String>, errorCode: Int, errorReason: String
    ): Map<String, String> {
        // The error pair comes first, so if data also held an errorCode or errorReason key, the
        // value from data would win under Map plus.
        return mapOf(
            "errorCode" to errorCode.toString(),
            "errorReason" to errorReason
        ) + data
    }

    /**
     * Each stage prefix sits between "purchases:" and the event word, naming the flow stage, e.g.
     * "purchases:FlowEnd_RestoreFailed".
     */
    private companion object {
        const val EVENT_PREFIX = "purchases:"

        // EVENT SUBS PREFIXES
        const val START_PREFIX = "FlowStart_"
        const val PRE_VALIDATION_PREFIX = "PreValidation_"
        const val SERVER_RESPONSE_PREFIX = "ServiceResponse_"
        const val POST_VALIDATION_PREFIX = "PostValidation_"
        const val STATUS_PREFIX = "PostValidationStatus_"
        const val END_PREFIX = "FlowEnd_"
    }
}
