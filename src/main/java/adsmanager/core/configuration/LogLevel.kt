/*
 * Four serializable log levels whose ordinals follow declaration order, so ERROR compares lowest.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel {
    ERROR, DEBUG, INFO, WARNING
}
