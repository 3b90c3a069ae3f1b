/*
 * A no-op AnalyticsTracker that always reports a first run, an empty install id and activation
 * date, and zero sessions. It discards every event.
 */
package com.brirarix.ads

import android.content.Context

object DummyAnalytics : AnalyticsTracker {
    override fun firstRun(context: Context): Boolean {
        return true
    }

    override fun firstInstallId(context: Context): String {
        return ""
    }

    override fun activationDate(context: Context): String {
        return ""
    }

    override fun sessionCount(context: Context): Long {
        return 0
    }

    override fun sendEvent(eventName: String, eventParams: Map<String, String>) {
    }
}
