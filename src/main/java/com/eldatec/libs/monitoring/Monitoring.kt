/*
 * Keeps one process-wide instance, set by Builder.build() and read by getInstance(), which throws
 * until build() has run; senders from createSender hand each event to dispatch, which appends it
 * to events and then logs it with the package name.
 */
package com.eldatec.libs.monitoring

import android.content.Context

import com.eldatec.libs.core.Logger

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects monitoring events from its senders: each is logged and kept in events, oldest first.
 * Monitoring.init(context).build() makes the one instance.
 */
class Monitoring private constructor(private val packageName: String) {
    val events: MutableList<MonitoringEvent> = CopyOnWriteArrayList()

    fun createSender(sdkName: String, sdkVersion: String, defaultParams: Map<String, String>?): MonitoringEventSender =
        MonitoringEventSender(this, sdkName, sdkVersion, defaultParams)

    internal fun dispatch(event: MonitoringEvent) {
        events.add(event)
        Logger.log(this, "%s: %s", packageName, event)
    }

    class Builder internal constructor(private val context: Context) {
        /**
         * Each build() replaces the stored instance, and senders made from an earlier instance
         * keep dispatching to that one.
         */
        fun build(): Monitoring = Monitoring(context.packageName).also { instance = it }
    }

    companion object {
        @Volatile
        private var instance: Monitoring? = null

        @JvmStatic
        fun hasBeenInitialized(): Boolean = instance != null

        @JvmStatic
        fun init(context: Context): Builder = Builder(context)

        @JvmStatic
        fun getInstance(): Monitoring = instance!!
    }
}
