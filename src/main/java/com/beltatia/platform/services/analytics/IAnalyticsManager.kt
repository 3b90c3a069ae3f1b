package com.beltatia.platform.services.analytics

/**
 * Takes analytics events. AnalyticsManager is the implementation; it queues the events and
 * uploads them in batches.
 */
interface IAnalyticsManager {
    fun sendEvent(eventName: String, params: Map<String, String>)
}
