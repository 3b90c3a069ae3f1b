/*
 * Holds one immutable ads configuration and answers per-ad-type questions by picking values out of
 * its nested waterfall, media type, real-time bidding and crosspromo sections. Most lookups branch
 * over AdType with a when, handling all four types. Methods that take a tag first resolve media
 * types through a private helper, which falls back to the global media types for the global marker
 * or an unknown tag. The class keeps no mutable state, so its methods can be called in any order.
 * The companion builds a fallback instance with ads switched off and the test mode, bidding,
 * crosspromo and logging sections set to INACTIVE.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus.ACTIVE
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus.INACTIVE
import com.brirarix.libs.ads.core.domain.configuration.Platform.ANDROID
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.generic.GenericProvider
import com.brirarix.libs.ads.core.infrastructure.configuration.AppliedSegment
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationFeatures

data class AdsConfig(
        val adsEnabled: Boolean,
        val adsDisabledReasons: List<String>,
        val testMode: AdsStatus,
        val publisherId: String,
        val applicationId: String,
        val sdkProvider: String,
        val platform: Platform,
        val mediaTypes: MediaTypes,
        val providersConfiguration: AdsProvidersConfigs,
        val waterfallsConfiguration: WaterfallsConfiguration,
        val realTimeBiddingConfiguration: RealTimeBiddingConfiguration,
        val crosspromoConfiguration: CrosspromoConfiguration,
        val loggingConfiguration: LoggingConfiguration,
        val providerInitialization: ProviderInitialization,
        val segments: Segments,
        val minTimeBetweenOpportunitiesInMilliseconds: Long,
        val experiments: Map<String, Any>,
        val features: ConfigurationFeatures,
        val appliedSegment: List<AppliedSegment>,
        val allowedEvents: List<String>,
        val gamePlacements: Map<String, GamePlacement>,
        val orientation: Orientation
) {

    private val interstitialsConfig = mediaTypes.interstitialsConfig

    /**
     * Reports whether a provider may run, and why not. The generic provider is always ACTIVE with
     * no reasons. Any other provider is matched by comparing the string form of each configured id
     * to providerId, and the first match wins. A provider with no entry yields INACTIVE with a
     * single explanatory reason.
     */
    fun getProviderStatus(provider: ProviderService): Pair<AdsStatus, List<String>> =
            if (provider.providerId == GenericProvider.providerId) {
                ACTIVE to emptyList()
            } else {
                providersConfiguration.toAdsProviderConfigList().find {
                    // The configured id is turned into a string, so the match is on its text and
                    // not on its type.
                    it.id.toString() == provider.providerId
                }?.let {
                    it.status to it.reasons
                } ?: (INACTIVE to listOf("not found in configuration"))
            }

    /**
     * Ads must be enabled, and at least one of three sources must list placements for the
     * provider. Crosspromo and RTB placements count only while their section is ACTIVE. For
     * example, with no main-waterfall placements and RTB placements present, this gives true when
     * RTB is ACTIVE and false when it is not.
     */
    fun hasPlacements(providerId: String): Boolean {
        val hasPlacements = waterfallsConfiguration.hasPlacements(providerId)
        val crosspromoHasPlacements = isCrosspromoEnabled && crosspromoConfiguration.waterfallsConfiguration.hasPlacements(providerId)
        val rtbHasPlacements = isRtbEnabled && realTimeBiddingConfiguration.hasPlacements(providerId)
        return adsEnabled && (hasPlacements || crosspromoHasPlacements || rtbHasPlacements)
    }

    /**
     * Reads only the main waterfalls; the crosspromo waterfalls are not consulted here.
     */
    fun getEntriesFor(adType: AdType): List<WaterfallConfigurationEntry> =
            when (adType) {
                AdType.BANNER -> waterfallsConfiguration.bannersWaterfallConfig.entries
                AdType.INTERSTITIAL -> waterfallsConfiguration.interstitialWaterfallConfig.entries
                AdType.NATIVE -> waterfallsConfiguration.nativeWaterfallConfig.entries
                AdType.REWARDED_VIDEO -> waterfallsConfiguration.rewardedVideoWaterfallConfig.entries
            }

    fun getTagsFor(adType: AdType): List<String> =
            when (adType) {
                AdType.BANNER -> waterfallsConfiguration.bannersWaterfallConfig.tags
                AdType.INTERSTITIAL -> waterfallsConfiguration.interstitialWaterfallConfig.tags
                AdType.NATIVE -> waterfallsConfiguration.nativeWaterfallConfig.tags
                AdType.REWARDED_VIDEO -> waterfallsConfiguration.rewardedVideoWaterfallConfig.tags
            }

    /**
     * Takes the value from the global media types, so game-placement overrides do not change the
     * cache timeout.
     */
    fun getCacheTimeOutForAdType(adType: AdType): Int {
        return when (adType) {
            AdType.BANNER -> mediaTypes.bannersConfig.cacheTimeoutInMilliseconds
            AdType.INTERSTITIAL -> mediaTypes.interstitialsConfig.cacheTimeoutInMilliseconds
            AdType.NATIVE -> mediaTypes.nativesConfig.cacheTimeoutInMilliseconds
            AdType.REWARDED_VIDEO -> mediaTypes.rewardedVideosConfig.cacheTimeoutInMilliseconds
        }
    }

    fun getTrackingId(adType: AdType): String {
        return when (adType) {
            AdType.BANNER -> waterfallsConfiguration.bannersWaterfallConfig.trackingId
            AdType.INTERSTITIAL -> waterfallsConfiguration.interstitialWaterfallConfig.trackingId
            AdType.NATIVE -> waterfallsConfiguration.nativeWaterfallConfig.trackingId
            AdType.REWARDED_VIDEO -> waterfallsConfiguration.rewardedVideoWaterfallConfig.trackingId
        }
    }

    /**
     * isRtbEnabled and isRtbDisabled each test for one specific status value, so they are not
     * defined as negations of each other.
     */
    val isRtbEnabled: Boolean
        get() = realTimeBiddingConfiguration.status == ACTIVE

    val isRtbDisabled: Boolean
        get() = realTimeBiddingConfiguration.status == INACTIVE

    fun adsEnabled(): Boolean = adsEnabled

    fun adsDisabled(): Boolean = !adsEnabled

    val isCrosspromoEnabled: Boolean
        get() = crosspromoConfiguration.status == ACTIVE

    /**
     * Uses the media types of the game placement named by tag, so one ad type can be active in one
     * placement and inactive in another.
     */
    fun adTypeEnabled(adType: AdType, tag: String): Boolean {

        val types = mediaTypesFor(tag)

        return when (adType) {
            AdType.BANNER -> types.bannersConfig.status == ACTIVE
            AdType.INTERSTITIAL -> types.interstitialsConfig.status == ACTIVE
            AdType.NATIVE -> types.nativesConfig.status == ACTIVE
            AdType.REWARDED_VIDEO -> types.rewardedVideosConfig.status == ACTIVE
        }
    }

    fun adTypeDisabled(adType: AdType, tag: String): Boolean {
        return !adTypeEnabled(adType, tag)
    }

    /**
     * Only interstitials carry a minimum interval, read per tag. Every other type gets 0 with the
     * flag false; for example, NATIVE yields MinIntervalBetweenDisplays(0, NATIVE, false).
     */
    fun getMinIntervalBetweenDisplaysForAdType(adType: AdType, tag: String): MinIntervalBetweenDisplays {
        val types = mediaTypesFor(tag)
        return when (adType) {
            AdType.INTERSTITIAL -> MinIntervalBetweenDisplays(types.interstitialsConfig.minIntervalInMilliseconds, adType, true)
            else -> MinIntervalBetweenDisplays(0, adType, false)
        }
    }

    /**
     * Impression caps exist only for interstitials and come from the global media types without a
     * tag. Other types get 0 with the flag false.
     */
    fun getMaxImpressionPerSessionForAdType(adType: AdType) = when (adType) {
        AdType.INTERSTITIAL -> MaxImpressions(mediaTypes.interstitialsConfig.maxImpressionsPerSession, adType, true)
        else -> MaxImpressions(0, adType, false)
    }

    fun bannerReloadTimeInMilliseconds(tag: String): Int = mediaTypesFor(tag).bannersConfig.timeBetweenReloadsInMilliseconds

    /**
     * A type counts as disabled only when its first-session status equals INACTIVE; any other
     * status leaves it enabled.
     */
    fun adTypeDisabledForFirstSession(adType: AdType, tag: String): Boolean {
        val types = mediaTypesFor(tag)
        return when (adType) {
            AdType.BANNER -> types.bannersConfig.statusForFirstSession == INACTIVE
            AdType.INTERSTITIAL -> types.interstitialsConfig.statusForFirstSession == INACTIVE
            AdType.NATIVE -> types.nativesConfig.statusForFirstSession == INACTIVE
            AdType.REWARDED_VIDEO -> types.rewardedVideosConfig.statusForFirstSession == INACTIVE
        }
    }

    /**
     * Banners return -1 because they have no close-wait setting. The other types read their
     * per-tag value.
     */
    fun maxWaitForViewClose(adType: AdType, tag: String): Long {
        val types = mediaTypesFor(tag)
        return when (adType) {
            AdType.BANNER -> -1L
            AdType.INTERSTITIAL -> types.interstitialsConfig.maxWaitForViewCloseInMilliseconds
            AdType.NATIVE -> types.nativesConfig.maxWaitForViewCloseInMilliseconds
            AdType.REWARDED_VIDEO -> types.rewardedVideosConfig.maxWaitForViewCloseInMilliseconds
        }
    }

    /**
     * Only natives have a configurable cache count; every other type caches exactly one ad.
     */
    fun adsToCache(adType: AdType): Int = when (adType) {
        AdType.NATIVE -> mediaTypes.nativesConfig.adsToCache
        else -> 1
    }

    /**
     * Returns the first matching ID for a given RTB provider and AdType
     * Returns null if there is no matching ID for that RTB provider and AdType
     */
    fun placementIdFor(providerId: String, adType: AdType): String? {
        // Evaluated lazily. Placements from all RTB entries with this providerId are concatenated
        // in list order, then filtered by ad type, and the first non-null id is returned. For
        // example, if the first matching entry has a null id for the type and the second has "x",
        // the result is "x".
        return realTimeBiddingConfiguration
                .rtbProviders
                .asSequence()
                .filter { it.providerId == providerId }
                .map { it.placements }
                .flatten()
                .filter { it.adType == adType }
                .map { it.id }
                .filter { it != null }
                .firstOrNull()
    }

    val isTestModeActive: Boolean
        get() = testMode == ACTIVE

    /**
     * NATIVE has no paying-user status and falls into the else branch, so it always counts as
     * active.
     */
    fun areAdsActiveForPayingUser(adType: AdType, tag: String): Boolean {
        val types = mediaTypesFor(tag)
        return when (adType) {
            AdType.BANNER -> types.bannersConfig.statusForPayingUsers == ACTIVE
            AdType.INTERSTITIAL -> types.interstitialsConfig.statusForPayingUsers == ACTIVE
            AdType.REWARDED_VIDEO -> types.rewardedVideosConfig.statusForPayingUsers == ACTIVE
            else -> true
        }
    }

    /**
     * Reads the SDK mode from the global media types, regardless of any game placement.
     */
    fun getSdkModeFor(adType: AdType): SdkMode {
        return when (adType) {
            AdType.BANNER -> mediaTypes.bannersConfig.sdkMode
            AdType.INTERSTITIAL -> mediaTypes.interstitialsConfig.sdkMode
            AdType.REWARDED_VIDEO -> mediaTypes.rewardedVideosConfig.sdkMode
            AdType.NATIVE -> mediaTypes.nativesConfig.sdkMode
        }
    }

    /**
     * The literal "GLOBAL_GAME_PLACEMENT" selects the global media types directly. Any other tag
     * uses its game placement's media types, and an unknown tag falls back to the global ones.
     * With an empty gamePlacements map, every tag therefore resolves to the global settings.
     */
    private fun mediaTypesFor(tag: String): MediaTypes {
        return if (tag == "GLOBAL_GAME_PLACEMENT") {
            mediaTypes
        } else {
            gamePlacements[tag]?.mediaTypes
                    ?: mediaTypes
        }
    }

    companion object {

        /**
         * Builds a configuration in which adsEnabled is false. Because hasPlacements requires
         * adsEnabled, it returns false for every provider. The empty gamePlacements map sends
         * every tag to the default media types.
         */
        fun disabledConfig() =
                AdsConfig(
                        false,
                        emptyList(),
                        INACTIVE,
                        "",
                        "",
                        "brirarix",
                        ANDROID,
                        MediaTypes(
                                RewardedVideosConfig.defaultConfig,
                                InterstitialsConfig.defaultConfig,
                                BannersConfig.defaultConfig,
                                NativesConfig.defaultConfig
                        ),
                        AdsProvidersConfigs(),
                        WaterfallsConfiguration.defaultConfig,
                        RealTimeBiddingConfiguration(
                                INACTIVE,
                                "exchange.brirarix.com:443",
                                0,
                                "",
                                RenderConfiguration(""),
                                emptyList()
                        ),
                        CrosspromoConfiguration(
                                INACTIVE,
                                OpeningOneTimeAd(INACTIVE, "", "", null),
                                WaterfallsConfiguration.defaultConfig
                        ),
                        LoggingConfiguration(INACTIVE, LogLevel.NONE),
                        ProviderInitialization(
                                1,
                                5000
                        ),
                        Segments.emptySegments(),
                        5000,
                        emptyMap(),
                        ConfigurationFeatures(null),
                        emptyList(),
                        emptyList(),
                        mapOf(),
                        Orientation.Auto
                )
    }
}
