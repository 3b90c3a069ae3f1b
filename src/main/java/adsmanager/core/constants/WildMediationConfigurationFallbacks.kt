package adsmanager.core.constants

import adsmanager.core.AdType
import adsmanager.core.configuration.WildAdUnitConfig

/**
 * Wild mediation configuration fallback values
 */
object WildMediationConfigurationFallbacks {

    // Default Timing Delays (in milliseconds)
    const val SHOULD_DELAY_LOAD = true
    /**
     * Each delay pairs an on/off flag with a duration in milliseconds. Of the three, only the load
     * delay is switched on by default.
     */
    const val LOAD_DELAY_MS = 500L        // 0.5s load delay
    
    const val SHOULD_DELAY_SHOW = false
    const val SHOW_DELAY_MS = 100L        // 0.1s show delay

    const val SHOULD_DELAY_INIT = false
    const val INIT_DELAY_MS = 2000L       // 2s initialization delay
    
    // Default Failure Scenario Flags
    const val SHOULD_FAIL_LOAD = false
    /**
     * All three failure flags default to false, so init, load and show are not forced to fail
     * unless a flag is turned on.
     */
    const val SHOULD_FAIL_SHOW = false
    const val SHOULD_FAIL_INIT = false
    
    // Default Ad Configuration
    const val IS_PLAYABLE = false
    
    // Default Network Information
    const val NETWORK_NAME = "testNetwork"
    
    // Default Revenue Value
    const val REVENUE = 1.0
    
    // Default Ad Units
    val REWARDED_AD_UNITS: Map<String, WildAdUnitConfig>
        get() = mapOf(
            "rewardedAdId" to WildAdUnitConfig("rewardedAdId", AdType.REWARDED)
        )
    
    /**
     * Like REWARDED_AD_UNITS, this getter builds a new map on every read, so no caller shares one
     * instance. Each key equals the ad unit id inside its config.
     */
    val INTERSTITIAL_AD_UNITS: Map<String, WildAdUnitConfig>
        get() = mapOf(
            "interstitialAdId" to WildAdUnitConfig("interstitialAdId", AdType.INTERSTITIAL)
        )
    
    val BANNER_AD_UNITS: Map<String, WildAdUnitConfig>
        get() = mapOf(
            "bannerAdId" to WildAdUnitConfig("bannerAdId", AdType.BANNER)
        )
    
    // Default enabled state
    const val IS_ENABLED = true


}
