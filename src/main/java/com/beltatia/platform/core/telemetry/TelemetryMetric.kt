package com.beltatia.platform.core.telemetry

import java.util.concurrent.ConcurrentHashMap

/**
 * A measurement in progress: its tags, when it started and how often it was retried.
 */
data class TelemetryMetric(
    val tags: ConcurrentHashMap<String, String>,
    val initialTimestamp: Long,
    var retries: Int = 0
)
