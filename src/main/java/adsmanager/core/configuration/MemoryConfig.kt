package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Umbrales de memoria mínima para inicializar el SDK y para mostrar cada tipo de anuncio.
 */
@Serializable
data class MemoryConfig(
    val enabled: Boolean = false,
    @Serializable(with = ConfigValueSerializer::class)
    val minimumMemoryToInitSdk: ConfigValue<Int>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val minimumMemoryToShowInterstitial: ConfigValue<Int>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val minimumMemoryToShowRewarded: ConfigValue<Int>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    val minimumMemoryToShowBanner: ConfigValue<Int>? = ConfigValue.Null
)
