/*
 * Holds one ad unit's settings as optional ConfigValue wrappers, so a field can be left unset and
 * resolved later. ConfigValueSerializer reads and writes each wrapped field. The secondary
 * constructor wraps plain values into a fully filled config. Each WithFallback method unwraps one
 * field and substitutes a default when the field or its value is null, so callers should read
 * settings through those methods rather than the raw properties.
 */
package adsmanager.core.configuration

import adsmanager.core.AdType
import adsmanager.core.AdTypeSerializer
import adsmanager.core.constants.WildMediationConfigurationFallbacks
import kotlinx.serialization.Serializable

/**
 * adUnitId and adType have no defaults, so they must be present when decoding. Every other key may
 * be omitted and then defaults to ConfigValue.Null.
 */
@Serializable
data class WildAdUnitConfig(
    val adUnitId: String,
    @Serializable(with = AdTypeSerializer::class)
    val adType: AdType,
    @Serializable(with = ConfigValueSerializer::class)
    val isEnabled: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val isPlayable: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val revenue: ConfigValue<Double>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val networkName: ConfigValue<String>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val loadDelayMs: ConfigValue<Long>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val shouldDelayLoad: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val shouldFailLoad: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val showDelayMs: ConfigValue<Long>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val shouldDelayShow: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val shouldFailShow: ConfigValue<Boolean>? = ConfigValue.Null,
) {
    /**
     * Only revenue is required, and its Double type keeps this overload apart from the primary
     * constructor. Every field is wrapped in ConfigValue.Value, so none of them resolves to a
     * fallback. For example, WildAdUnitConfig("id", type, 1.5) yields network "testNetwork",
     * enabled, and 100 ms load and show delays.
     */
    constructor(
        adUnitId: String,
        adType: AdType,
        revenue: Double,
        networkName: String = "testNetwork",
        isEnabled: Boolean = true,
        isPlayable: Boolean = false,
        loadDelayMs: Long = 100L,
        shouldDelayLoad: Boolean = true,
        shouldFailLoad: Boolean = false,
        showDelayMs: Long = 100L,
        shouldDelayShow: Boolean = true,
        shouldFailShow: Boolean = false,
    ) : this(
        adUnitId = adUnitId,
        adType = adType,
        isEnabled = ConfigValue.Value(isEnabled),
        isPlayable = ConfigValue.Value(isPlayable),
        revenue = ConfigValue.Value(revenue),
        networkName = ConfigValue.Value(networkName),
        loadDelayMs = ConfigValue.Value(loadDelayMs),
        shouldDelayLoad = ConfigValue.Value(shouldDelayLoad),
        shouldFailLoad = ConfigValue.Value(shouldFailLoad),
        showDelayMs = ConfigValue.Value(showDelayMs),
        shouldDelayShow = ConfigValue.Value(shouldDelayShow),
        shouldFailShow = ConfigValue.Value(shouldFailShow)
    )

    fun isEnabledWithFallback(): Boolean {
        // The elvis operator covers both a null property and a null value. A config decoded
        // without an isEnabled key therefore counts as enabled.
        return isEnabled?.value ?: true
    }

    fun isPlayableWithFallback(): Boolean {
        return isPlayable?.value ?: false
    }

    fun revenueWithFallback(): Double {
        // The numeric fallbacks come from the shared WildMediationConfigurationFallbacks constants
        // rather than literals.
        return revenue?.value ?: WildMediationConfigurationFallbacks.REVENUE
    }

    fun networkNameWithFallback(): String {
        return networkName?.value ?: "testNetwork"
    }

    fun loadDelayMsWithFallback(): Long {
        return loadDelayMs?.value ?: WildMediationConfigurationFallbacks.LOAD_DELAY_MS
    }

    fun shouldDelayLoadWithFallback(): Boolean {
        return shouldDelayLoad?.value ?: true
    }

    fun shouldFailLoadWithFallback(): Boolean {
        return shouldFailLoad?.value ?: false
    }

    fun showDelayMsWithFallback(): Long {
        return showDelayMs?.value ?: WildMediationConfigurationFallbacks.SHOW_DELAY_MS
    }

    fun shouldDelayShowWithFallback(): Boolean {
        // A missing or null value resolves to false here.
        return shouldDelayShow?.value ?: false
    }

    fun shouldFailShowWithFallback(): Boolean {
        return shouldFailShow?.value ?: false
    }

}
