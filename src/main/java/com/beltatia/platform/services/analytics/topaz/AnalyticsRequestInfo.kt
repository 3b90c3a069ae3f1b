/*
 * Holds the outcome of one analytics request, which AnalyticsTelemetry's send methods turn into
 * metric values and tags.
 */
package com.beltatia.platform.services.analytics.topaz

data class AnalyticsRequestInfo(
        val payloadSize: Int,
        val success: Boolean,
        val latency: Double,
        val responseCode: Int
)
