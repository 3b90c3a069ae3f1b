/*
 * Checks that request metrics land in the shared Telemetry registry under tag sets that include
 * the outcome. One successful and one failed latency sample are sent, plus one payload size, and
 * each is read back by its exact tag map. Latency series carry the network type, while the payload
 * size series is keyed only by success and status code.
 */
package com.beltatia.platform.services.analytics.topaz

import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.analytics.topaz.AnalyticsTelemetry.Companion.PAYLOAD_SIZE
import com.beltatia.platform.services.analytics.topaz.AnalyticsTelemetry.Companion.REQUEST_LATENCY
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTelemetryTest {
    @Test
    fun recordsLatencyAndPayloadSizePerOutcome() {
        val context = RuntimeEnvironment.getApplication()
        val telemetry = AnalyticsTelemetry(context)
        // The expected tag maps need the same network type AnalyticsTelemetry reports, so it is
        // read with the same helper instead of being fixed.
        val network = DataPointHelper.getNetworkType(context)
        val okTags = mapOf("success" to "true", "status_code" to "201", "network_type" to network)
        val failTags = mapOf("success" to "false", "status_code" to "-3", "network_type" to network)

        telemetry.sendLatencyMetric(AnalyticsRequestInfo(120, true, 42.0, 201))
        // 20000 ms is above every latency bound, so this sample goes to the last bucket, which is
        // checked below.
        telemetry.sendLatencyMetric(AnalyticsRequestInfo(120, false, 20000.0, -3))
        telemetry.sendPayloadSizeMetric(AnalyticsRequestInfo(120, true, 42.0, 201))

        // Statuses 201 and -3 occur in no other test. Each outcome keeps its own series although AnalyticsTelemetry reuses its tag map.
        val ok = Telemetry.getSeries(REQUEST_LATENCY).getValue(okTags)
        assertEquals(1L, ok.count)
        assertEquals(1L, ok.bucketCounts[4]) // 42 ms lands in (25, 50]
        val failed = Telemetry.getSeries(REQUEST_LATENCY).getValue(failTags)
        assertEquals(1L, failed.bucketCounts.last()) // above the last bound
        // Payload size is tagged without network_type, and its sum is the first constructor
        // argument, 120.
        val size = Telemetry.getSeries(PAYLOAD_SIZE).getValue(mapOf("success" to "true", "status_code" to "201"))
        assertEquals(120.0, size.sum, 0.0)
    }
}
