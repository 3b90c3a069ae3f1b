package com.beltatia.platform.services.analytics.topaz

import java.net.HttpURLConnection
import java.net.URL

object TopazClient {
    private const val TIMEOUT_MS = 15000

    /**
     * A POST connection to the given URL, not yet connected.
     */
    @JvmStatic
    fun getHttpURLConnection(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        return conn
    }
}
