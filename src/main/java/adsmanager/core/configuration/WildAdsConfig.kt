/*
 * Holds serializable ad settings: log level, mediation choice, cache strategy, optional network
 * and memory configs, and for each ad type a required global placement config plus an optional map
 * of per-placement configs. The two internal lookups expose these, one returning the ad type's
 * global config and one returning a named placement's entry or null.
 */
package adsmanager.core.configuration

import adsmanager.core.AdType
import kotlinx.serialization.Serializable

/**
 * The three global placement configs have no defaults, so serialized input must supply them; the
 * secondary constructor fills them with default instances and passes null, not ConfigValue.Null,
 * for testMediationConfig.
 */
@Serializable
public data class WildAdsConfig(
    val logLevel: LogLevel = LogLevel.ERROR,
    val mediation: MediationId = MediationId.LEVEL_PLAY,
    val cacheStrategy: CacheStrategy = CacheStrategy.PARALLEL,
    val levelPlayConfig: LevelPlayConfig? = null,
    val maxConfig: MaxConfig? = null,
    @Serializable(with = ConfigValueSerializer::class)
    val testMediationConfig: ConfigValue<WildMediationConfig>? = ConfigValue.Null,
    val globalInterstitialPlacementConfig: InterstitialPlacementConfig,
    val globalRewardedPlacementConfig: RewardedPlacementConfig,
    val globalBannerPlacementConfig: BannerPlacementConfig,
    val interstitialPlacementConfigs: Map<String, InterstitialPlacementConfig>? = null,
    val rewardedPlacementConfigs: Map<String, RewardedPlacementConfig>? = null,
    val bannerPlacementConfigs: Map<String, BannerPlacementConfig>? = null,
    val memoryConfig: MemoryConfig? = null,
) {
    /**
     * Creates a [WildAdsConfig] with default configurations.
     *
     * @param isTestMode: Sets the logging level to DEBUG when true, ERROR otherwise.
     */
    public constructor(
        isTestMode: Boolean = false
    ) : this(
        logLevel = if (isTestMode) LogLevel.DEBUG else LogLevel.ERROR,
        testMediationConfig = null,
        globalInterstitialPlacementConfig = InterstitialPlacementConfig(),
        globalRewardedPlacementConfig = RewardedPlacementConfig(),
        globalBannerPlacementConfig = BannerPlacementConfig(),
    )

    /**
     * The when has no else branch, so any new AdType value needs a branch here.
     */
    internal fun getGlobalConfig(adType: AdType): PlacementConfig = when (adType) {
        AdType.INTERSTITIAL -> globalInterstitialPlacementConfig
        AdType.REWARDED -> globalRewardedPlacementConfig
        AdType.BANNER -> globalBannerPlacementConfig
    }

    /**
     * Only the map matching adType is searched, so placement "main" with adType REWARDED gives
     * null when rewardedPlacementConfigs is null, even if the interstitial map has "main".
     */
    internal fun getSpecificConfig(placement: String, adType: AdType): PlacementConfig? =
        when (adType) {
            AdType.INTERSTITIAL -> interstitialPlacementConfigs?.get(placement)
            AdType.REWARDED -> rewardedPlacementConfigs?.get(placement)
            AdType.BANNER -> bannerPlacementConfigs?.get(placement)
        }
}
