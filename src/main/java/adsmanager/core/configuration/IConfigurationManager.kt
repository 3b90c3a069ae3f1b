/*
 * Remote configuration loader: suspending setup with configs to pre-cache, player id updates and
 * typed fetches.
 */
package adsmanager.core.configuration

interface IConfigurationManager {
    suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    )

    fun updatePlayerId(playerId: String)

    suspend fun <T : Any> fetchConfig(configClass: Class<T>): T
}
