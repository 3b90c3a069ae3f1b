package com.eldatec.libs.monitoring

/**
 * Sends events for one SDK to Monitoring; each event carries the sender's default params (when
 * given) under its own. A disabled sender sends nothing.
 */
class MonitoringEventSender internal constructor(
    private val monitoring: Monitoring,
    private val sdkName: String,
    private val sdkVersion: String,
    private val defaultParams: Map<String, String>?
) {
    var isEnable = true

    fun send(eventName: String) = send(eventName, emptyMap())

    fun send(eventName: String, params: Map<String, String>) {
        if (!isEnable) return
        monitoring.dispatch(
            MonitoringEvent(eventName, defaultParams.orEmpty() + params, sdkName, sdkVersion, System.currentTimeMillis())
        )
    }
}
