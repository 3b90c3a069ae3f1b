package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * A configuration value that is either set ([Value]) or explicitly empty ([Null]). Readers use
 * `config?.value ?: fallback`, so both an absent property and [Null] give the fallback.
 */
@Serializable(with = ConfigValueSerializer::class)
sealed class ConfigValue<out T> {
    abstract val value: T?

    data class Value<out T>(override val value: T) : ConfigValue<T>()

    object Null : ConfigValue<Nothing>() {
        override val value: Nothing? = null
        override fun toString(): String = "Null"
    }
}
