package com.eldatec.libs.monitoring

/**
 * One monitoring event as its sender made it; timestamp in epoch ms.
 */
data class MonitoringEvent(
    val name: String,
    val params: Map<String, String>,
    val sdkName: String,
    val sdkVersion: String,
    val timestamp: Long
)
