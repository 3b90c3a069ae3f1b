/*
 * Holds serializable ad-swap settings; each nullable wrapped value is read through an accessor
 * that falls back to a constant or an empty list when it is missing, so partial configs still
 * yield usable values.
 */
package adsmanager.core.configuration

import adsmanager.core.AdNetwork
import adsmanager.core.constants.ConfigurationFallbacks
import kotlinx.serialization.Serializable

@Serializable
data class AdSwapConfig(
    val enabled: Boolean = true,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    @Serializable(with = ConfigValueSerializer::class)
    val fixedThresholdValue: ConfigValue<Double>? = null,
    @Serializable(with = ConfigValueSerializer::class)
    val percentageThresholdValue: ConfigValue<Double>? = null,
    /// A list of ad networks to not participate in ad swapping
    @Serializable(with = ConfigValueSerializer::class)
    val blockedAdNetworkNames: ConfigValue<List<String>>? = null,
) {
    fun fixedThresholdValueWithFallback(): Double =
        fixedThresholdValue?.value ?: ConfigurationFallbacks.FIXED_THRESHOLD_VALUE

    fun percentageThresholdValueWithFallback(): Double =
        percentageThresholdValue?.value ?: ConfigurationFallbacks.PERCENTAGE_THRESHOLD_VALUE

    /**
     * Names for which AdNetwork.fromString yields null are dropped, and a missing list or value
     * gives an empty result.
     */
    fun blockedAdNetworks(): List<AdNetwork> =
        blockedAdNetworkNames?.value?.mapNotNull { AdNetwork.fromString(it) } ?: emptyList()
}
