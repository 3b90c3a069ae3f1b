/*
 * Declares a placement's settings as nullable ConfigValue fields, with default methods that turn
 * each field into a concrete value. A null field gives the fallback: true for five of the six
 * flags, false for maxImpressionsPerDayEnabled, Int.MAX_VALUE for the daily cap, and
 * ConfigurationFallbacks.MIN_INTERVAL_BETWEEN_IMPRESSIONS for the interval.
 */
package adsmanager.core.configuration

import adsmanager.core.AdType
import adsmanager.core.constants.ConfigurationFallbacks

interface PlacementConfig {
    val placementId: String
    val adType: AdType
    val enabled: ConfigValue<Boolean>?
    val enabledOnFirstSession: ConfigValue<Boolean>?
    val enabledForPayingUser: ConfigValue<Boolean>?
    val maxImpressionsPerDay: ConfigValue<Int>?
    val maxImpressionsPerDayEnabled: ConfigValue<Boolean>?
    val minIntervalBetweenImpressions: ConfigValue<Int>?
    val shouldResetImpressionTimer: ConfigValue<Boolean>?
    val enableTimerBetweenImpressions: ConfigValue<Boolean>?

    /** Returns [enabled] resolved for the placement's [adType], falling back to true. */
    fun enabledWithFallback(): Boolean = when (adType) {
        // All three branches resolve the same way, so the result does not depend on adType.
        AdType.BANNER -> enabled?.value ?: true
        AdType.INTERSTITIAL -> enabled?.value ?: true
        AdType.REWARDED -> enabled?.value ?: true
    }
    fun enabledOnFirstSessionWithFallback(): Boolean = enabledOnFirstSession?.value ?: true
    fun enabledForPayingUserWithFallback(): Boolean = enabledForPayingUser?.value ?: true
    /**
     * Int.MAX_VALUE as the fallback makes an unset daily cap effectively unlimited.
     */
    fun maxImpressionsPerDayWithFallback(): Int = maxImpressionsPerDay?.value ?: Int.MAX_VALUE
    /**
     * This is the only flag here whose fallback is false rather than true.
     */
    fun maxImpressionsPerDayEnabledWithFallback(): Boolean = maxImpressionsPerDayEnabled?.value ?: false
    fun minIntervalBetweenImpressionsWithFallback(): Int =
        minIntervalBetweenImpressions?.value ?: ConfigurationFallbacks.MIN_INTERVAL_BETWEEN_IMPRESSIONS
    fun shouldResetImpressionTimerWithFallback(): Boolean = shouldResetImpressionTimer?.value ?: true
    fun enableTimerBetweenImpressionsWithFallback(): Boolean = enableTimerBetweenImpressions?.value ?: true
}
