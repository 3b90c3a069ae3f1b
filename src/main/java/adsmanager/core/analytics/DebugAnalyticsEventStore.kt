/*
 * Keeps a bounded, newest-first log under one lock. events returns a copy made under that lock,
 * and adding a 501st event drops the oldest.
 */
package adsmanager.core.analytics

/**
 * The last [MAX_EVENTS] analytics events, newest first.
 */
class DebugAnalyticsEventStore {
    private val store = ArrayDeque<DebugAnalyticsEvent>()

    val events: List<DebugAnalyticsEvent>
        get() = synchronized(store) { store.toList() }

    fun addEvent(event: DebugAnalyticsEvent) {
        synchronized(store) {
            store.addFirst(event)
            while (store.size > MAX_EVENTS) store.removeLast()
        }
    }

    companion object {
        const val MAX_EVENTS = 500
        val shared = DebugAnalyticsEventStore()
    }
}
