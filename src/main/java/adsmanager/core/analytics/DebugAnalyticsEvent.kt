package adsmanager.core.analytics

/**
 * An analytics event as sent, kept for the debug screens.
 */
data class DebugAnalyticsEvent(
    val eventName: String,
    val parameters: Map<String, Any>,
    val timestamp: Long = System.currentTimeMillis()
)
