/*
 * Adapts the AnalyticsProvider contract onto the TopazClient singleton, and forwards event,
 * identifier, screen and session calls to it unchanged. The constructor values are used only in
 * the first startSession, when TopazClient is not yet initialized. A later startSession reopens
 * the session instead. A session header creator is registered at that same first start, and it
 * calls back into AnalyticsManager's shared instance.
 */
package com.beltatia.platform.services.analytics

import android.content.Context

import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.beltatia.platform.services.analytics.topaz.TopazIdentification

class TopazAnalytics(
        private val singleActivity: Boolean,
        internal val platform: SupportedPlatforms,
        private val runningOnDebugMode: Boolean,
        private val topazAppId: String,
        private val isReinstall: Boolean,
        private val sessionCloseListener: OnSessionCloseListener,
        private val topazIdentification: TopazIdentification
) : AnalyticsProvider {

    override fun startSession(context: Context) {
        // If TopazClient reports it is already initialized, this instance's constructor arguments
        // are never applied. A second TopazAnalytics with different settings would reuse whatever
        // configuration the first init set.
        if (TopazClient.isInitialized()) {
            TopazClient.open()
        } else {
            TopazClient.init(context, singleActivity, platform,
                    runningOnDebugMode, topazAppId, isReinstall, sessionCloseListener, topazIdentification)
            // The lambda delays AnalyticsManager.getInstance().createHeader() until TopazClient
            // invokes it, so no header is built at init time.
            TopazClient.setSessionHeaderCreator{
                AnalyticsManager.getInstance().createHeader()
            }
        }
    }

    override fun endSession(context: Context) {
        TopazClient.close()
    }

    override fun updateInstance() {
        TopazClient.updateInstance()
    }

    override fun sendEvent(eventName: String) {
        TopazClient.tagEvent(eventName)
    }

    override fun sendEvent(eventName: String, params: MutableMap<String, String>) {
        TopazClient.tagEvent(eventName, params)
    }

    override fun sendEvent(eventName: String, params: MutableMap<String, String>, dimensions: MutableList<String>) {
        TopazClient.tagEvent(eventName, params, dimensions)
    }

    override fun sendEvent(eventName: String, params: MutableMap<String, String>, dimensions: MutableList<String>, value: Long) {
        TopazClient.tagEvent(eventName, params, dimensions, value)
    }

    override fun setValueForIdentifier(key: String, value: String) {
        TopazClient.setValueForIdentifier(key, value)
    }

    override fun trackScreen(screenName: String) {
        TopazClient.tagScreen(screenName)
    }

    /**
     * This is not an override, so callers need the concrete TopazAnalytics type rather than
     * AnalyticsProvider to reach it.
     */
    fun triggerAllEventsUpload() {
        TopazClient.triggerAllEventsUpload()
    }
}
