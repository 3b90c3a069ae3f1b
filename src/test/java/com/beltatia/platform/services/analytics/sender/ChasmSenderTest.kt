/*
 * Tests ChasmSender's single upload and the AnalyticsRequestInfo it returns. A request is a
 * gzipped POST with app, install and client-version headers, sent to the test URL with the key
 * filled in. Only server errors count as failures: a 404 still reports success. Failures before
 * any response use negative codes: -1 for an empty payload, -2 for a URL that cannot be used, and
 * -3 when the connection fails.
 */
package com.beltatia.platform.services.analytics.sender

import com.beltatia.platform.services.analytics.Environment
import com.beltatia.platform.services.analytics.topaz.AnalyticsRequestInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class ChasmSenderTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call makes a new sender aimed at the mock server, and %s in the URL is filled with the
     * app key "KEY".
     */
    private fun sender() = ChasmSender("KEY", Environment.TEST).apply {
        setTestUrl("http://${server.hostName}:${server.port}/api/v2/applications/%s/uploads")
    }

    @Test
    fun uploadsGzippedBatchWithHeaders() {
        server.enqueue(MockResponse().setResponseCode(200))
        val info = sender().send("session-1", "[{\"name\":\"a\"}]")

        val request = server.takeRequest()
        assertEquals("POST /api/v2/applications/KEY/uploads HTTP/1.1", request.requestLine)
        assertEquals("gzip", request.getHeader("Content-Encoding"))
        assertEquals("application/x-gzip", request.getHeader("Content-Type"))
        // The first argument of send becomes the x-install-id header.
        assertEquals("session-1", request.getHeader("x-install-id"))
        assertEquals("KEY", request.getHeader("x-app-id"))
        assertEquals("1.47.1-alpha-gm.2", request.getHeader("x-client-version"))
        val body = request.body.readByteArray()
        assertEquals("[{\"name\":\"a\"}]", GZIPInputStream(body.inputStream()).readBytes().toString(Charsets.UTF_8))
        // payloadSize is the size of the compressed body actually sent, not the size of the JSON
        // text.
        assertEquals(body.size, info.payloadSize)
        assertEquals(true to 200, info.success to info.responseCode)
    }

    @Test
    fun onlyServerErrorsFail() {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setResponseCode(404))
        // The two requests take the queued responses in order: 503, then 404.
        val failed = sender().send("s", "x")
        val clientError = sender().send("s", "x")
        assertEquals(false to 503, failed.success to failed.responseCode)
        assertEquals(true to 404, clientError.success to clientError.responseCode)
    }

    @Test
    fun localFailuresGiveNegativeCodes() {
        // An empty payload is refused before any request is made: code -1, size 0 and nothing
        // reaching the server.
        assertEquals(AnalyticsRequestInfo(0, false, 0.0, -1), sender().send("s", ""))
        assertEquals(0, server.requestCount)

        // "uploads/%s" has no scheme or host, so no request can be built and the code is -2.
        val malformed = ChasmSender("KEY", Environment.TEST).apply { setTestUrl("uploads/%s") }.send("s", "x")
        assertEquals(false to -2, malformed.success to malformed.responseCode)

        val closed = sender()
        // The server is shut down after the sender is made, so connecting fails and the code is
        // -3.
        server.shutdown()
        val io = closed.send("s", "x")
        assertEquals(false to -3, io.success to io.responseCode)
    }
}
