/*
 * Serializable settings holding an app key, three flags and rewarded, interstitial and banner unit
 * lists.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Input may omit the three flags, which then default to false.
 */
@Serializable
data class LevelPlayConfig(
    var appKey: String,
    val testMode: Boolean = false,
    val launchTestSuite: Boolean = false,
    val enabledDebugAdNetworks: Boolean = false,
    var rewardedAdUnitsConfigs: List<AdUnitConfig>,
    var interstitialAdUnitsConfigs: List<AdUnitConfig>,
    var bannerAdUnitsConfigs: List<AdUnitConfig>
)
