package com.beltatia.platform.services.analytics

import android.content.Context

import com.beltatia.platform.services.analytics.sender.ChasmSender
import com.beltatia.platform.services.analytics.sender.EventSender
import com.beltatia.platform.services.analytics.topaz.AnalyticsTelemetry

import org.json.JSONArray
import org.json.JSONObject

import java.util.UUID
import java.util.concurrent.Executors

/**
 * Queues events and uploads them on a background thread through ChasmSender, one batch per
 * upload: a JSON array of {"name", "params", "timestamp" (epoch ms)}. A batch that fails stays
 * queued for the next upload. Each upload is recorded with AnalyticsTelemetry.
 */
class AnalyticsManager(context: Context) : IAnalyticsManager {
    private val telemetry = AnalyticsTelemetry(context.applicationContext)
    private val sessionId = UUID.randomUUID().toString()
    private val queue = ArrayList<JSONObject>()
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "analytics-upload").apply { isDaemon = true } }

    override fun sendEvent(eventName: String, params: Map<String, String>) {
        val event = JSONObject()
            .put("name", eventName)
            .put("params", JSONObject(params))
            .put("timestamp", System.currentTimeMillis())
        synchronized(queue) { queue.add(event) }
        executor.execute { flush() }
    }

    private fun flush() {
        val batch = synchronized(queue) { ArrayList(queue).also { queue.clear() } }
        if (batch.isEmpty()) return
        val data = JSONArray(batch).toString()
        telemetry.sendDBSizeMetric(data.toByteArray().size.toLong())
        val sender: EventSender = ChasmSender(apiKey, environment).apply { testUrl?.let { setTestUrl(it) } }
        val info = sender.send(sessionId, data)
        telemetry.sendLatencyMetric(info)
        telemetry.sendPayloadSizeMetric(info)
        if (!info.success) synchronized(queue) { queue.addAll(0, batch) }
    }

    companion object {
        /**
         * Upload settings, read at each upload. testUrl (with "%s" for the api key)
         * replaces ChasmSender's test URL when environment is TEST; null keeps it.
         */
        @JvmStatic var apiKey = ""
        @JvmStatic var environment = Environment.PRODUCTION
        @JvmStatic var testUrl: String? = null
    }
}
