/*
 * Holds serializable mediation settings: an SDK key, optional logging and test-device values that
 * default when absent, and interstitial, rewarded and banner ad units.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class MaxConfig(
    var sdkKey: String,
    val verboseLogging: Boolean = false,
    val testDeviceAdvertisingIds: List<String> = emptyList(),
    var interstitialAdUnits: List<AdUnitConfig>,
    var rewardedAdUnits: List<AdUnitConfig>,
    var bannerAdUnits: List<AdUnitConfig>
)
