package adsmanager.core.analytics

/**
 * The last [MAX_EVENTS] analytics events, newest first.
 */
class DebugAnalyticsEventStore {
    private val store = ArrayDeque<DebugAnalyticsEvent>()

    /**
     * Called after each change, on the thread that made it.
     */
    var onChange: (() -> Unit)? = null

    val events: List<DebugAnalyticsEvent>
        get() = synchronized(store) { store.toList() }

    fun addEvent(event: DebugAnalyticsEvent) {
        synchronized(store) {
            store.addFirst(event)
            while (store.size > MAX_EVENTS) store.removeLast()
        }
        onChange?.invoke()
    }

    fun clear() {
        synchronized(store) { store.clear() }
        onChange?.invoke()
    }

    companion object {
        const val MAX_EVENTS = 500
        val shared = DebugAnalyticsEventStore()
    }
}
