/*
 * Times purchase-related operations and reports each duration to the Telemetry histograms that
 * setupTelemetry registers. Each operation follows three steps. A prepare step stores a
 * TelemetryMetric with a start time. An optional retry step bumps its counter. A success or error
 * send step sets fresh tags and observes the elapsed milliseconds. Product loading uses one fixed
 * key, while receipt verification and purchase flows are keyed by transaction id and sku in the
 * same map. The RV and purchase-flow steps write the whole map to SharedPreferences as JSON, and
 * the constructor reads it back, so pending metrics survive a restart.
 */
package com.beltatia.platform.services.purchases.telemetry

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.core.telemetry.TelemetryMetric
import com.beltatia.platform.services.purchases.PurchaseErrorType

import java.util.concurrent.ConcurrentHashMap

class PurchasesTelemetry(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) {

    companion object {
        const val SKU_LOAD_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.sku.load_duration"
        const val RV_REQUEST_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.receipts_verifier.request_duration"
        const val PURCHASE_FLOW_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.flow_duration"
        const val LOAD_SKUS_METRIC_IDENTIFIER = "LOAD_SKUS"

        const val METRICS_DATA_KEY = "PURCHASES_TELEMETRY_DATA_KEY"
    }

    /**
     * Holds every pending metric under LOAD_SKUS_METRIC_IDENTIFIER, a transaction id or a sku; it
     * is declared before the init block, so it is already initialised when loadMetricsCache
     * replaces it.
     */
    private var metrics: MutableMap<String, TelemetryMetric> = mutableMapOf()

    init {
        // Try to load the persisted telemetry data
        loadMetricsCache()
    }

    fun setupTelemetry() {
        // Both lists are histogram bucket bounds; product loading and receipt verification share
        // millisBuckets, while the purchase flow gets microsBuckets, whose bounds run up to
        // 1000000.
        val millisBuckets = listOf(10.0, 25.0, 50.0, 100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0, 900.0, 1000.0, 1100.0, 1200.0, 1300.0, 1400.0, 1500.0, 2000.0, 2500.0, 3000.0, 5000.0, 7500.0, 10000.0)
        val microsBuckets = listOf(1000.0, 2000.0, 3000.0, 5000.0, 10000.0, 15000.0, 25000.0, 50000.0, 75000.0, 100000.0, 200000.0, 300000.0, 400000.0, 500000.0, 1000000.0)

        Telemetry.createHistogram(
            name = SKU_LOAD_DURATION_METRIC,
            description = "Latency for fetching products from the Apple/Google stores",
            unit = "ms",
            bounds = millisBuckets
        )
        Telemetry.createHistogram(
            name = RV_REQUEST_DURATION_METRIC,
            description = "Latency for calls to Receipts Verifier",
            unit = "ms",
            bounds = millisBuckets
        )
        Telemetry.createHistogram(
            name = PURCHASE_FLOW_DURATION_METRIC,
            description = "Duration from activating the Buy button to a purchase result",
            unit = "ms",
            bounds = microsBuckets
        )
    }

    // Creates the LOAD PRODUCT metric with empty tags
    fun prepareLoadProductMetric() {
        // Overwrites any earlier load metric, so its retries restart at zero; this step does not
        // call saveMetricsCache, so the entry reaches storage only when a later RV or
        // purchase-flow step saves the whole map.
        metrics[LOAD_SKUS_METRIC_IDENTIFIER] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
    }

    fun increaseLoadProductMetricRetries() {
        // Without a prepared metric the retry is dropped rather than creating a metric.
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: return
        metric.retries++
    }


    fun sendLoadProductSuccessMetric(skuCount: Int) {
        // The count is bucketed before tagging, so 12 becomes "10-19".
        val tags = mapOf(
            "success" to "true",
            "invalid_skus_count" to reduceNumberCardinality(skuCount)
        )

        sendLoadProductMetric(tags)
    }

    fun sendLoadProductErrorMetric(errorMessage: String, skuCount: Int) {
        val tags = mapOf(
            "success" to "false",
            "invalid_skus_count" to reduceNumberCardinality(skuCount),
            "error_reason" to errorMessage
        )

        sendLoadProductMetric(tags)
    }

    private fun sendLoadProductMetric(tags: Map<String, String>) {
        // If no prepare call stored a metric, a new one starting now is used, so the reported
        // duration is close to zero and retries is 0.
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )

        // Clear previously set tags (if set) and use new ones received as parameters
        metric.tags.clear()
        metric.tags += tags
        // Added after the caller's tags so retry_attempts is always present: 3 retries give "3"
        // and 25 give "20-49".
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(SKU_LOAD_DURATION_METRIC, metric)
    }

    // Creates the RV metric with empty tags, and also keeps the retries value if the metric already exists
    fun prepareRVMetric(transactionId: String) {
        // Keeps the retry count across repeated prepares of the same transaction while resetting
        // the start time, so a verification is timed from its latest attempt but still reports
        // earlier retries.
        val existingRetries = metrics[transactionId]?.retries ?: 0

        metrics[transactionId] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
            retries = existingRetries
        )

        // Persisted at once so loadMetricsCache restores the pending verification and its count
        // after a restart.
        saveMetricsCache()
    }

    fun increaseRVMetricRetries(transactionId: String) {
        val metric = metrics[transactionId] ?: return
        metric.retries++
        saveMetricsCache()
    }

    fun sendRVSuccessMetric(transactionId: String) {
        val tags = mapOf("success" to "true")
        sendRVMetric(transactionId, tags)
    }

    fun sendRVErrorMetric(transactionId: String, errorMessage: String) {
        val tags = mapOf("success" to "false", "error_reason" to errorMessage)
        sendRVMetric(transactionId, tags)
    }

    private fun sendRVMetric(transactionId: String, tags: Map<String, String>) {
        val metric = metrics[transactionId] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        // Clear previously set tags (if set) and use new ones received as parameters
        metric.tags.clear()
        metric.tags += tags
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(RV_REQUEST_DURATION_METRIC, metric)
    }

    fun preparePurchaseFlowMetric(sku: String) {
        // Replacing the entry resets both the start time and the retry count for this sku.
        metrics[sku] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )

        saveMetricsCache()
    }

    fun increasePurchaseFlowMetricRetries(sku: String) {
        val metric = metrics[sku] ?: return
        metric.retries++
        saveMetricsCache()
    }

    fun sendPurchaseFlowSuccessMetric(sku: String) {
        val tags = mapOf("success" to "true")
        sendPurchaseFlowMetric(sku, tags)
    }

    fun sendPurchaseFlowErrorMetric(sku: String, errorMessage: String) {
        // errorMessage must be the exact name of a PurchaseErrorType constant, otherwise valueOf
        // throws IllegalArgumentException; the type is then mapped to a fixed reason label.
        val tags = mapOf(
            "success" to "false",
            "error_reason" to getPurchaseFlowErrorMessage(PurchaseErrorType.valueOf(errorMessage))
        )
        sendPurchaseFlowMetric(sku, tags)
    }

    private fun sendPurchaseFlowMetric(sku: String, tags: Map<String, String>) {
        val metric = metrics[sku] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        // Clear previously set tags (if set) and use new ones received as parameters
        metric.tags.clear()
        metric.tags += tags
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(PURCHASE_FLOW_DURATION_METRIC, metric)
    }

    private fun sendMetric(metricName: String, metric: TelemetryMetric) {
        // Elapsed wall-clock milliseconds since the stored start: a start of 1000 and a current
        // time of 1350 give 350.0, and time spent on retries is included.
        val duration: Double = (System.currentTimeMillis() - metric.initialTimestamp).toDouble()

        Telemetry.observeHistogram(metricName, duration, metric.tags)
    }

    private fun getPurchaseFlowErrorMessage(errorType: PurchaseErrorType): String {
        // Only four error types get their own label; every other PurchaseErrorType is reported as
        // PaymentFailed.
        return when (errorType) {
            PurchaseErrorType.USER_CANCELED -> "UserCancelled"
            PurchaseErrorType.PURCHASE_PENDING -> "PurchasePending"
            PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE -> "ReceiptValidationFailed"
            PurchaseErrorType.RECEIPT_INVALID -> "InvalidReceipt"
            else -> "PaymentFailed"
        }
    }

    /**
     * Reduces the cardinality of given input: values 0-4 are kept as they are, larger ones are grouped
     * into 5-9, 10-19, 20-49, 50-99 and 100+
     */
    private fun reduceNumberCardinality(input: Int): String {
        // Negative input matches none of the ranges and also falls through to "100+".
        return when (input) {
            in 0..4 -> input.toString()
            in 5..9 -> "5-9"
            in 10..19 -> "10-19"
            in 20..49 -> "20-49"
            in 50..99 -> "50-99"
            else -> "100+"
        }
    }

    private fun loadMetricsCache() {
        try {
            // The anonymous TypeToken subclass keeps the generic map type, which Gson needs to
            // rebuild TelemetryMetric values instead of plain maps.
            val typeToken = object : TypeToken<MutableMap<String, TelemetryMetric>>() {}
            val jsonString = sharedPreferences.getString(METRICS_DATA_KEY, "")
            metrics = gson.fromJson(jsonString, typeToken.type)
        } catch (e: Exception) {
            // Any read or parse failure starts over with an empty map and overwrites the stored
            // value, so the same unreadable data is not read again on the next start.
            metrics = mutableMapOf()
            saveMetricsCache()
        }
    }

    private fun saveMetricsCache() {
        val editor = sharedPreferences.edit()
        // toMap serialises a copy taken at this moment; apply writes to disk asynchronously, so
        // the call does not block the caller.
        editor.putString(METRICS_DATA_KEY, gson.toJson(metrics.toMap()))
        editor.apply()
    }

}
