/*
 * Reports analytics upload health to Telemetry as three histograms: request latency, payload size
 * and local database size. The constructor registers all three through setupTelemetry, so they
 * exist before any observation. Each send method writes string tags into a tag map kept for its
 * metric, then observes one value. The maps are fields reused across calls, so each call
 * overwrites the tags left by the previous one.
 */
package com.beltatia.platform.services.analytics.topaz

import android.content.Context

import com.beltatia.platform.core.telemetry.Telemetry

import java.util.concurrent.ConcurrentHashMap

class AnalyticsTelemetry(private val mContext: Context) {
    private var latencyTags = ConcurrentHashMap<String, String>()
    private var payloadSizeTags = ConcurrentHashMap<String, String>()
    private var dbSizeTags = ConcurrentHashMap<String, String>()

    init {
        setupTelemetry()
    }

    fun setupTelemetry() {
        Telemetry.createHistogram(REQUEST_LATENCY,
                "Latency of request that is sent to the Analytics service",
                "ms")

        Telemetry.createHistogram(PAYLOAD_SIZE,
                "Size of Analytics request payload",
                "bytes")

        Telemetry.createHistogram(LOCAL_DB_SIZE,
                "Size of local Analytics database before flush",
                "bytes")
    }

    fun sendLatencyMetric(req: AnalyticsRequestInfo) {
        // Tags are strings, so the flag is written as "true" or "false". Only latency carries
        // network_type; payload size gets just success and status_code.
        latencyTags["success"] = if (req.success) "true" else "false"
        latencyTags["status_code"] = req.responseCode.toString()
        latencyTags["network_type"] = DataPointHelper.getNetworkType(mContext)

        sendMetric(REQUEST_LATENCY, req.latency, latencyTags)
    }

    fun sendPayloadSizeMetric(req: AnalyticsRequestInfo) {
        payloadSizeTags["success"] = if (req.success) "true" else "false"
        payloadSizeTags["status_code"] = req.responseCode.toString()

        // The Int byte count is widened to Double because every histogram observation in this
        // class goes through sendMetric's Double parameter.
        sendMetric(PAYLOAD_SIZE, req.payloadSize.toDouble(), payloadSizeTags)
    }

    fun sendDBSizeMetric(dbSize: Long) {
        // No method in this class writes to dbSizeTags, so this observation carries whatever that
        // map already holds.
        sendMetric(LOCAL_DB_SIZE, dbSize.toDouble(), dbSizeTags)
    }

    private fun sendMetric(metricName: String, metricValue: Double, tags: ConcurrentHashMap<String, String>) {
        Telemetry.observeHistogram(metricName, metricValue, tags)
    }

    companion object {
        const val REQUEST_LATENCY = "wildlife.platform.sdk.analytics.request_latency"
        const val PAYLOAD_SIZE = "wildlife.platform.sdk.analytics.payload_size"
        const val LOCAL_DB_SIZE = "wildlife.platform.sdk.analytics.local_db_size"
    }
}
