package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.eldatec.libs.analytics.unity.AnalyticsWrapper
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingManagerBuilder
import com.beltatia.platform.services.purchases.BillingManagerSettings
import com.beltatia.platform.services.purchases.PayloadBuilder

/**
 * Builder for the Unity wrapper: outcomes go to Unity, analytics to the game's analytics manager,
 * and each purchase reads the custom payload last set.
 */
object BillingBuilderFactory {
    @Volatile
    private var customPayload: Map<String, String>? = null

    @JvmStatic
    fun setCustomPayload(customPayload: Map<String, String>) {
        this.customPayload = customPayload
    }

    @JvmStatic
    fun createBuilder(activity: Activity, debug: Boolean, deviceId: String): BillingManagerBuilder {
        if (debug) {
            Logger.setEnabled(true)
        }
        val settings = BillingManagerSettings(activity, AnalyticsWrapper.instance, UnityBillingListener(), deviceId)
        return BillingManagerBuilder(settings)
            .withPayloadBuilder(PayloadBuilder { customPayload })
            .withDebug(debug)
    }
}
