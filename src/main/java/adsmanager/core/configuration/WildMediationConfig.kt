/*
 * Holds optional, serializable mediation settings for init behaviour and per-format ad unit maps,
 * each resolved through an accessor that substitutes a fallback when the field or its value is
 * null.
 */
package adsmanager.core.configuration

import adsmanager.core.constants.WildMediationConfigurationFallbacks
import kotlinx.serialization.Serializable

// Mediation Configuration
@Serializable
data class WildMediationConfig(
    val shouldFailInit: ConfigValue<Boolean>? = ConfigValue.Null,
    val shouldDelayInit: ConfigValue<Boolean>? = ConfigValue.Null,
    val initDelayMs: ConfigValue<Long>? = ConfigValue.Null,
    val rewardedAdUnits: ConfigValue<Map<String, WildAdUnitConfig>>? = ConfigValue.Null,
    val interstitialAdUnits: ConfigValue<Map<String, WildAdUnitConfig>>? = ConfigValue.Null,
    val bannerAdUnits: ConfigValue<Map<String, WildAdUnitConfig>>? = ConfigValue.Null
) {
    companion object {
        /**
         * Built from every constructor default, so each field is ConfigValue.Null.
         */
        val DEFAULT = WildMediationConfig()
    }

    /**
     * A null field or null value yields false, so init only fails or delays when set.
     */
    fun shouldFailInitWithFallback(): Boolean = shouldFailInit?.value ?: false
    fun shouldDelayInitWithFallback(): Boolean = shouldDelayInit?.value ?: false
    fun initDelayMsWithFallback(): Long = initDelayMs?.value ?: WildMediationConfigurationFallbacks.INIT_DELAY_MS
    /**
     * Each format falls back on its own; an explicitly empty map is non-null and is returned as
     * is.
     */
    fun rewardedAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        rewardedAdUnits?.value ?: WildMediationConfigurationFallbacks.REWARDED_AD_UNITS

    fun interstitialAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        interstitialAdUnits?.value ?: WildMediationConfigurationFallbacks.INTERSTITIAL_AD_UNITS

    fun bannerAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        bannerAdUnits?.value ?: WildMediationConfigurationFallbacks.BANNER_AD_UNITS
}
