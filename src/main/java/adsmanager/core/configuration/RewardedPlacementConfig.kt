package adsmanager.core.configuration

import adsmanager.core.AdType
import adsmanager.core.AdTypeSerializer
import adsmanager.core.constants.ConfigurationFallbacks
import kotlinx.serialization.Serializable

/**
 * Configuration for rewarded placements.
 *
 * This defines how a specific rewarded placement is configured.
 */
@Serializable
data class RewardedPlacementConfig(
    /**
     * Placement ID this configuration applies to.
     */
    override val placementId: String = "",
    /**
     * Ad type for this placement.
     */
    @Serializable(with = AdTypeSerializer::class)
    override val adType: AdType = AdType.REWARDED,
    /**
     * Whether this placement is enabled.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val enabled: ConfigValue<Boolean>? = ConfigValue.Value(true),
    /**
     * Maximum number of impressions per day.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val maxImpressionsPerDay: ConfigValue<Int>? = ConfigValue.Null,
    /**
     * Whether maximum impressions per day is enabled.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val maxImpressionsPerDayEnabled: ConfigValue<Boolean>? = ConfigValue.Null,
    /**
     * Whether this placement is enabled on the first session.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val enabledOnFirstSession: ConfigValue<Boolean>? = ConfigValue.Null,
    /**
     * Whether this placement is enabled for paying users.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val enabledForPayingUser: ConfigValue<Boolean>? = ConfigValue.Null,
    /**
     * Minimum interval between impressions.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val minIntervalBetweenImpressions: ConfigValue<Int>? = ConfigValue.Null,
    /**
     * Whether to reset the impression timer.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val shouldResetImpressionTimer: ConfigValue<Boolean>? = ConfigValue.Null,
    /**
     * Whether to enable the timer between impressions.
     */
    @Serializable(with = ConfigValueSerializer::class)
    override val enableTimerBetweenImpressions: ConfigValue<Boolean>? = ConfigValue.Null,
    /**
     * Whether to enable fallback to interstitial ads.
     */
    @Serializable(with = ConfigValueSerializer::class)
    val enableFallbackToInterstitial: ConfigValue<Boolean>? = ConfigValue.Null,
    /**
     * Configuration for swapping the ad type.
     */
    val adTypeSwapConfig: AdSwapConfig? = null,
    /**
     * Delay before showing the ad.
     */
    @Serializable(with = ConfigValueSerializer::class)
    val delayToShowAd: ConfigValue<Int>? = ConfigValue.Null,
    /**
     * Delay before triggering the reward callback.
     */
    @Serializable(with = ConfigValueSerializer::class)
    val delayToTriggerRewardCallback: ConfigValue<Int>? = ConfigValue.Null
) : PlacementConfig {

    // Fallback to interstitial is on by default. It is off only when the config explicitly holds
    // false.
    fun enableFallbackToInterstitialWithFallback(): Boolean {
        // A null property and a property whose value is null both give true.
        return enableFallbackToInterstitial?.value
            ?: true
    }

    // A missing swap config is replaced with the shared fallback rather than null, so callers
    // never need a null check.
    fun adTypeSwapConfigWithFallback(): AdSwapConfig {
        return adTypeSwapConfig ?: ConfigurationFallbacks.AD_TYPE_SWAP_CONFIG
    }

    // A missing delay, or one whose value is null, gives 0, so the ad is shown without waiting.
    fun delayToShowAdWithFallback(): Int {
        return delayToShowAd?.value ?: ConfigurationFallbacks.DELAY_TO_SHOW_AD
    }

    // Follows the same rule as delayToShowAdWithFallback: a null property or null value means 0,
    // so the reward callback fires with no added delay.
    fun delayToTriggerRewardCallbackWithFallback(): Int {
        return delayToTriggerRewardCallback?.value
            ?: ConfigurationFallbacks.DELAY_TO_TRIGGER_REWARD_CALLBACK
    }
}
