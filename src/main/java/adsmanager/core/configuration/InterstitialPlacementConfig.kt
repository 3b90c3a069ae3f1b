package adsmanager.core.configuration

import adsmanager.core.AdType
import adsmanager.core.AdTypeSerializer
import adsmanager.core.constants.ConfigurationFallbacks
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a payload that omits any key;
 * missing keys take these defaults instead of failing. adType is encoded through AdTypeSerializer
 * rather than the built-in enum form.
 */
@Serializable
data class InterstitialPlacementConfig(
    override val placementId: String = "",
    @Serializable(with = AdTypeSerializer::class)
    override val adType: AdType = AdType.INTERSTITIAL,
    override val enabled: ConfigValue<Boolean>? = ConfigValue.Value(true),
    override val maxImpressionsPerDay: ConfigValue<Int>? = ConfigValue.Null,
    override val maxImpressionsPerDayEnabled: ConfigValue<Boolean>? = ConfigValue.Null,
    override val enabledOnFirstSession: ConfigValue<Boolean>? = ConfigValue.Null,
    override val enabledForPayingUser: ConfigValue<Boolean>? = ConfigValue.Null,
    override val minIntervalBetweenImpressions: ConfigValue<Int>? = ConfigValue.Null,
    override val shouldResetImpressionTimer: ConfigValue<Boolean>? = ConfigValue.Null,
    override val enableTimerBetweenImpressions: ConfigValue<Boolean>? = ConfigValue.Null,
    val enableFallbackToRewarded: ConfigValue<Boolean>? = ConfigValue.Null,
    val adTypeSwapConfig: AdSwapConfig? = null,
    val triggerWhenBackFromBackground: ConfigValue<Boolean>? = ConfigValue.Null,
    // the time the user has to be in background for showing the interstitial again
    val minTimeOnBackground: ConfigValue<Int>? = ConfigValue.Null,
    val delayToShowAd: ConfigValue<Int>? = ConfigValue.Null
) : PlacementConfig {

    /**
     * Helper function to retrieve whether the fallback to the rewarded ad is enabled.
     * Returns the configured value or true if null.
     *
     * @return The fallback to rewarded ad value to use
     */
    fun enableFallbackToRewardedWithFallback(): Boolean {
        // Fallback is opt-out: true is returned whenever this expression yields null, including
        // when the property itself is absent, so only an explicit false disables it.
        return enableFallbackToRewarded?.value ?: true
    }

    /**
     * Helper function to retrieve the adTypeSwapConfig.
     * Returns the configured value or the default from ConfigurationFallbacks if null.
     *
     * @return The configured adTypeSwapConfig.
     */
    fun adTypeSwapConfigWithFallback(): AdSwapConfig {
        // Callers never receive null; an absent swap config is replaced by the shared default from
        // ConfigurationFallbacks.
        return adTypeSwapConfig ?: ConfigurationFallbacks.AD_TYPE_SWAP_CONFIG
    }

    /**
     * Helper function to retrieve the minimum time the user has to be in background for the interstitial to show again.
     * Returns the configured value or 120 if null.
     *
     * @return The minimum time the user has to be in background for the interstitial to show again.
     */
    fun minTimeInBackgroundWithFallback(): Int = minTimeOnBackground?.value ?: 120

    /**
     * Helper function to retrieve the delay before showing the ad.
     * Returns the configured value or 0 if null.
     *
     * @return The delay before showing the ad.
     */
    fun delayToShowAdWithFallback(): Int = delayToShowAd?.value ?: ConfigurationFallbacks.DELAY_TO_SHOW_AD
}
