package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * How the cache controller loads the ad units of one ad type: all at once or one after another.
 */
@Serializable
enum class CacheStrategy {
    PARALLEL,
    SERIAL
}
