/*
 * Sends events through AnalyticsManager, set to the TEST environment with its upload URL aimed at
 * a MockWebServer, and decodes each gzipped JSON batch the server receives. The first upload is
 * answered with 500 and the second with 200, so the test checks that the failed batch is sent
 * again along with the next event. Finished uploads are counted through the process-wide Telemetry
 * PAYLOAD_SIZE series.
 */
package com.beltatia.platform.services.analytics

import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.analytics.topaz.AnalyticsTelemetry
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        // environment, testUrl and apiKey are static on AnalyticsManager, so they are restored for
        // the tests that follow.
        AnalyticsManager.environment = Environment.PRODUCTION
        AnalyticsManager.testUrl = null
        AnalyticsManager.apiKey = ""
        server.shutdown()
    }

    private fun events(): List<String> {
        // Uploads run off the test thread, so this waits up to 10 s; if nothing arrives, the !!
        // fails the test.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/v2/applications/KEY/uploads", request.path)
        val batch = JSONArray(GZIPInputStream(request.body.inputStream()).readBytes().toString(Charsets.UTF_8))
        // Each event is turned into its name followed by its params JSON, such as second{}, for a
        // compact comparison.
        return (0 until batch.length()).map { batch.getJSONObject(it).let { e -> e.getString("name") + e.getJSONObject("params") } }
    }

    @Test
    fun eventsReachUploadServerAndFailedBatchIsResent() {
        AnalyticsManager.environment = Environment.TEST
        AnalyticsManager.apiKey = "KEY"
        // The %s is filled with the apiKey, as the /KEY/ path checked in events() shows.
        AnalyticsManager.testUrl = "http://${server.hostName}:${server.port}/api/v2/applications/%s/uploads"
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(200))
        // Telemetry series live for the whole process, so a baseline is subtracted and only this
        // test's uploads are counted.
        val uploadsBefore = Telemetry.getSeries(AnalyticsTelemetry.PAYLOAD_SIZE).values.sumOf { it.count }
        val manager = AnalyticsManager(RuntimeEnvironment.getApplication())

        manager.sendEvent("purchases:FlowStart_PurchaseStarted", mapOf("sku" to "gems"))
        assertEquals(listOf("purchases:FlowStart_PurchaseStarted{\"sku\":\"gems\"}"), events())
        manager.sendEvent("second", emptyMap())
        // After the 500, the next batch carries the first event again ahead of the new one.
        assertEquals(listOf("purchases:FlowStart_PurchaseStarted{\"sku\":\"gems\"}", "second{}"), events())

        // Both uploads are recorded once the upload thread is done.
        var uploads = 0L
        // Polls for up to 100 × 50 ms = 5 s, because the telemetry entry is recorded after the
        // server has already seen the request.
        for (i in 0 until 100) {
            uploads = Telemetry.getSeries(AnalyticsTelemetry.PAYLOAD_SIZE).values.sumOf { it.count } - uploadsBefore
            if (uploads == 2L) break
            Thread.sleep(50)
        }
        assertEquals(2L, uploads)
    }
}
