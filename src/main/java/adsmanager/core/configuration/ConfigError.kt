/*
 * Wraps configuration fetch failures as Exceptions: network and decoding errors keep their cause
 * and reuse its message, and NoData is one shared object.
 */
package adsmanager.core.configuration

/**
 * Errors of the remote configuration fetch.
 */
sealed class ConfigError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    class NetworkError(cause: Exception) : ConfigError(cause.message, cause)
    class ApiResponseError(message: String) : ConfigError(message)
    object NoData : ConfigError("Response has no body")
    class DecodingError(cause: Exception) : ConfigError(cause.message, cause)
}
