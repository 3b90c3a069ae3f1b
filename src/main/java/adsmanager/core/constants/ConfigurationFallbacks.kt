/*
 * Holds the default values used when no configuration supplies its own: ad show and reward delays,
 * swap thresholds, fallback flags, impression limits and placement switches. Most are compile-time
 * constants; the swap setting is a single AdSwapConfig built when the object is first used.
 */
package adsmanager.core.constants

import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.SwapThresholdType

/**
 * Configuration fallback values
 */
object ConfigurationFallbacks {
    
    // Default Ad Type Configuration
    const val DELAY_TO_SHOW_AD = 0
    const val DELAY_TO_TRIGGER_REWARD_CALLBACK = 0
    const val SHOULD_RESET_IMPRESSION_TIMER = true
    
    // Default Threshold Values
    const val PERCENTAGE_THRESHOLD_VALUE = 0.15
    /**
     * Same 0.15 as the percentage value, while the default swap config below selects the
     * PERCENTAGE threshold type.
     */
    const val FIXED_THRESHOLD_VALUE = 0.15
    
    // Default Swap Mechanism
    val AD_TYPE_SWAP_CONFIG = AdSwapConfig(
        enabled = true,
        thresholdType = SwapThresholdType.PERCENTAGE
    )

    const val ENABLE_FALLBACK_TO_REWARDED = true
    const val ENABLE_FALLBACK_TO_INTERSTITIAL = true

    // Default Impression Limits
    const val MAX_IMPRESSIONS_PER_DAY_ENABLED = false
    /**
     * Int.MAX_VALUE is the largest Int, and the per-day limit is also switched off by default
     * through the flag above.
     */
    const val MAX_IMPRESSIONS_PER_DAY = Int.MAX_VALUE
    const val ENABLE_TIMER_BETWEEN_IMPRESSIONS = true
    const val MIN_INTERVAL_BETWEEN_IMPRESSIONS = 10
    
    // Default Placement Configuration
    const val ENABLED_REWARDED = true
    const val ENABLED_INTERSTITIAL = true
    const val ENABLED_BANNER = true
    const val ENABLED_FOR_PAYING_USER = true
    const val ENABLED_ON_FIRST_SESSION = true

}
