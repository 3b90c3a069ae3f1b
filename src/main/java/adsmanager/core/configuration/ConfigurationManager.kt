/*
 * Keeps typed remote configuration objects in memory, backed by one JSON file per scope on disk
 * and refreshed over HTTP. `initialize` stores the identifiers, loads saved JSON for the pre-cache
 * classes into the memory cache, then starts a background fetch. A fetch sends one GET request
 * covering every requested scope, writes each returned scope's JSON to disk, deserializes it and
 * puts it into the cache, where `getConfig` and `fetchConfig` read it. `getConfig` falls back to a
 * built-in default when neither the cache nor the network yields a value. Requests built before
 * `initialize` carry empty project, environment and player values.
 */
package adsmanager.core.configuration

import adsmanager.core.PlatformWrapper
import adsmanager.core.utils.safeFatalError
import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Constructing an instance creates the cache directory under the app's files directory, so later
 * writes there have a parent folder.
 */
class ConfigurationManager(
    private val context: Context,
    private val platformWrapper: PlatformWrapper
) : IConfigurationManager {

    companion object {
        /**
         * Settable so runs and tests can point the client at another server.
         */
        @JvmStatic
        var baseURL = "https://configuration-api.vendor.example/v1/configurations"
    }

    /**
     * Keyed by the scope name from `getScopeName`, with values of different config classes; the
     * unchecked casts in the getters rely on each scope name belonging to exactly one class.
     */
    private val cache = ConcurrentHashMap<String, Any>()
    /**
     * Every cache access in this class goes through this lock: lookups under the read lock and
     * puts under the write lock.
     */
    private val cacheLock = ReentrantReadWriteLock()
    private val cacheDirectoryName = "com.vendor.platform.remoteconfigsdk.cache"
    private val cacheDirectory: File

    private var preCacheConfigs: List<Class<*>> = emptyList()

    /**
     * These three stay empty until `initialize` and are inserted as-is into the query string by
     * `buildURL`.
     */
    private var playerId: String = ""
    private var projectId: String = ""
    private var environment: String = ""

    private val httpClient = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    init {
        cacheDirectory = File(context.filesDir, cacheDirectoryName).apply {
            if (!exists()) mkdirs()
        }
    }

    override suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    ) {
        this.projectId = projectId
        this.environment = environment
        this.playerId = playerId
        this.preCacheConfigs = preCacheConfigs

        // Runs synchronously, so values saved on an earlier run are available to `getConfig`
        // before the network answers; a later fetch overwrites them.
        this.loadFromDisk(preCacheConfigs)
        // Returns as soon as the coroutine is launched, so `initialize` does not wait for the
        // network.
        this.startPreCaching(preCacheConfigs)
    }

    override fun updatePlayerId(playerId: String) {
        this.playerId = playerId
        // The outer coroutine only calls `startPreCaching`, which launches the actual fetch; until
        // it finishes, the cache keeps values fetched for the previous player.
        CoroutineScope(Dispatchers.IO).launch {
            startPreCaching(preCacheConfigs)
        }
    }

    /**
     * Lookup order is memory cache, then a network fetch of this one class, then a built-in
     * default. A successful response that lacks this scope also ends in the default. A
     * `DecodingError` thrown by `createDefaultConfig` is not caught here.
     */
    suspend fun <T : Any> getConfig(configClass: Class<T>): T {
        val scopeName = getScopeName(configClass)
        
        // Try to get from cache
        cacheLock.read { cache[scopeName] }?.let { cachedConfig ->
            @Suppress("UNCHECKED_CAST")
            return cachedConfig as T
        }
        
        // Try to fetch from network, then read the cache again
        try {
            fetchFromNetwork(listOf(configClass))

            cacheLock.read { cache[scopeName] }?.let { cachedConfig ->
                @Suppress("UNCHECKED_CAST")
                return cachedConfig as T
            }
        } catch (e: ConfigError.NetworkError) {
            // Network error - will use default configuration below
            android.util.Log.w("ConfigurationManager", "Network error, using default configuration: ${e.message}")
        } catch (e: Exception) {
            // Other errors - will use default configuration below
            android.util.Log.w("ConfigurationManager", "Unexpected error, using default configuration: ${e.message}")
        }
        
        // Fall back to default configuration
        val defaultConfig = createDefaultConfig(configClass)
        // Caching the default makes later calls return it without a new request, until a fetch or
        // pre-cache replaces the entry.
        cacheLock.write { cache[scopeName] = defaultConfig }
        return defaultConfig
    }

    /**
     * Always hits the network and lets its errors propagate. Entries are never removed, so if the
     * response omits this scope, an older value from disk or an earlier fetch is still returned;
     * the error is thrown only when nothing was cached.
     */
    override suspend fun <T : Any> fetchConfig(configClass: Class<T>): T {
        fetchFromNetwork(listOf(configClass))

        val scopeName = getScopeName(configClass)
        return cacheLock.read { cache[scopeName] } as? T ?: throw ConfigError.ApiResponseError("Config not found in response for scope: $scopeName")
    }

    private fun fileURL(scopeName: String): File {
        // For example, scope "ads-sdk" maps to "ads-sdk.json" in the cache directory.
        return File(cacheDirectory, "$scopeName.json")
    }

    /**
     * A missing file is skipped silently; a file that cannot be read or decoded is logged and that
     * scope stays uncached.
     */
    private fun loadFromDisk(configs: List<Class<*>>) {
        configs.forEach { configClass ->
            val scopeName = getScopeName(configClass)
            val fileURL = fileURL(scopeName)

            if (fileURL.exists()) {
                try {
                    val jsonData = fileURL.readText()
                    val config = deserializeConfig(configClass, jsonData)
                    cacheLock.write { cache[scopeName] = config }
                } catch (exception: Exception) {
                    android.util.Log.w("ConfigurationManager", "Could not load $scopeName from disk: ${exception.message}")
                }
            }
        }
    }

    private fun startPreCaching(configs: List<Class<*>>) {
        // An empty list sends no request at all.
        if (configs.isEmpty()) return

        // Failures are only logged here, so callers of `initialize` and `updatePlayerId` never see
        // fetch errors.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                fetchFromNetwork(configs)
            } catch (exception: Exception) {
                android.util.Log.w("ConfigurationManager", "Pre-caching failed: ${exception.message}")
            }
        }
    }

    /**
     * Sends a single request for all given types. A failed call or non-success status throws
     * `NetworkError` before parsing starts; errors while parsing are reported through
     * `safeFatalError` and rethrown. Scopes missing from the response leave both cache and disk
     * untouched.
     */
    private suspend fun fetchFromNetwork(configTypes: List<Class<*>>) {
        val scopeNames = configTypes.map { getScopeName(it) }
        val url = buildURL(scopeNames)
        
        android.util.Log.d("ConfigurationManager", "Fetching configuration from URL: $url")
        android.util.Log.d("ConfigurationManager", "Scope names: $scopeNames")

        val request = Request.Builder().url(url).build()
        val response = try {
            // `execute` blocks the calling thread, so it is moved to the IO dispatcher.
            withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }
        } catch (e: Exception) {
            android.util.Log.e("ConfigurationManager", "Failed to fetch ads config: $e")
            throw ConfigError.NetworkError(e)
        }

        if (!response.isSuccessful) {
            val errorBody = response.body?.string() ?: "No error body"
            android.util.Log.e("ConfigurationManager", "HTTP ${response.code}: ${response.message}")
            android.util.Log.e("ConfigurationManager", "Error body: $errorBody")
            throw ConfigError.NetworkError(Exception("Invalid response code from Configuration Manager: HTTP ${response.code}: ${response.message}. Body: $errorBody"))
        }

        try {
            // `NoData` is already a `ConfigError`, so the catch below rethrows it unwrapped.
            val responseBodyString = response.body?.string() ?: throw ConfigError.NoData
            android.util.Log.d("ConfigurationManager", "Response body: $responseBodyString")
            
            val jsonElement = json.parseToJsonElement(responseBodyString)
            // Expects a root object such as {"configurations": {"ads-sdk": {...}}}; a root that is
            // not an object makes `jsonObject` throw, which becomes a `DecodingError`.
            val configurationsObject = jsonElement.jsonObject["configurations"]?.jsonObject ?: throw ConfigError.ApiResponseError("Missing 'configurations' key")

            configTypes.forEach { configClass ->
                val scopeName = getScopeName(configClass)
                configurationsObject[scopeName]?.let { configData ->
                    android.util.Log.d("ConfigurationManager", "Found config for scope '$scopeName': $configData")
                    
                    // Convert JsonElement directly to string without double-encoding
                    val configDataString = json.encodeToString(JsonElement.serializer(), configData)

                    try {
                        // The write happens before deserialization, so JSON that fails to decode
                        // is still saved, and `loadFromDisk` will log a failure for it on the next
                        // start. A decoding failure also stops the loop, so later scopes in the
                        // same response are not processed.
                        fileURL(scopeName).writeText(configDataString)
                    } catch (exception: Exception) {
                        android.util.Log.w("ConfigurationManager", "Failed to write $scopeName to disk: ${exception.message}")
                    }

                    val config = deserializeConfig(configClass, configDataString)
                    cacheLock.write { cache[scopeName] = config }
                }
            }
        } catch (exception: Exception) {
            // `ConfigError` subtypes pass through unchanged; any other exception is wrapped in
            // `DecodingError`.
            val configError = if (exception is ConfigError) {
                exception
            } else {
                ConfigError.DecodingError(exception)
            }
            FirebaseCrashlytics.getInstance().safeFatalError(configError)
            throw configError
        }
    }

    /**
     * Scopes are repeated as separate parameters: ["ads-sdk", "wild-mediation"] ends the query
     * with `configuration_scopes=ads-sdk&configuration_scopes=wild-mediation`.
     */
    private fun buildURL(scopeNames: List<String>): String {
        val queryParams = mutableListOf<String>()

        queryParams.add("project=$projectId")
        queryParams.add("client_version=${platformWrapper.getClientVersion()}")
        queryParams.add("player_id=$playerId")
        queryParams.add("platform=android")
        queryParams.add("environment=$environment")
        queryParams.add("device_type=Android")
        queryParams.add("device_model=${platformWrapper.getDeviceModel()}")
        queryParams.add("region=${platformWrapper.getRegion()}")
        queryParams.add("timezone=${platformWrapper.getTimezone()}")
        queryParams.add("device_language=${platformWrapper.getDeviceLanguage()}")
        queryParams.add("game_version=${platformWrapper.getGameVersion()}")
        queryParams.add("os_version=${platformWrapper.getOsVersion()}")
        queryParams.add("build_number=${platformWrapper.getBuildNumber()}")
        queryParams.add("session_count=${platformWrapper.getSessionCount()}")
        queryParams.add("connection_type=WIFI")
        // The first request after install stores the current time, so the same value is sent from
        // then on.
        queryParams.add("activate_date_timestamp=${getActivationDate()}")
        queryParams.add("platform_type=PLATFORM_TYPE_DEVICE")
        queryParams.add("fiu=${platformWrapper.getFirstInstallId()}")

        scopeNames.forEach { scopeName ->
            queryParams.add("configuration_scopes=$scopeName")
        }

        return "$baseURL?${queryParams.joinToString("&")}"
    }

    /**
     * Matches on the simple name only. WildAdsConfig gives "ads-sdk", and any other class name is
     * lowercased, so "FooConfig" gives "fooconfig".
     */
    private fun getScopeName(configClass: Class<*>): String {
        return when {
            configClass.simpleName == "WildAdsConfig" -> "ads-sdk"
            configClass.simpleName == "WildMediationConfig" -> "wild-mediation"
            else -> configClass.simpleName?.lowercase() ?: "unknown"
        }
    }

    /**
     * Only the two names matched below are supported. Every failure, including the
     * unsupported-type error, is rethrown wrapped in another `DecodingError`.
     */
    private fun <T : Any> deserializeConfig(configClass: Class<T>, jsonString: String): T {
        return try {
            android.util.Log.d("ConfigurationManager", "Deserializing config for ${configClass.simpleName}")
            android.util.Log.d("ConfigurationManager", "JSON string: $jsonString")
            
            when (configClass.simpleName) {
                "WildAdsConfig" -> {
                    val config = json.decodeFromString<WildAdsConfig>(jsonString)
                    android.util.Log.d("ConfigurationManager", "Successfully deserialized WildAdsConfig")
                    config as T
                }
                "WildMediationConfig" -> {
                    // The serializer is reached through the companion object's `serializer()`
                    // method, which kotlinx.serialization generates for `@Serializable` classes;
                    // Kotlin exposes the companion on the JVM as a static field named "Companion".
                    val configClass = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                    val companionField = configClass.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val serializerMethod = companion.javaClass.getMethod("serializer")
                    val serializer = serializerMethod.invoke(companion) as KSerializer<Any>
                    val config = json.decodeFromString(serializer, jsonString)
                    android.util.Log.d("ConfigurationManager", "Successfully deserialized WildMediationConfig")
                    config as T
                }
                else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${configClass.simpleName}"))
            }
        } catch (exception: Exception) {
            android.util.Log.e("ConfigurationManager", "Failed to deserialize config: ${exception.message}")
            android.util.Log.e("ConfigurationManager", "JSON that failed: $jsonString")
            throw ConfigError.DecodingError(exception)
        }
    }

    private fun <T : Any> createDefaultConfig(configClass: Class<T>): T {
        android.util.Log.w("ConfigurationManager", "Creating default configuration for ${configClass.simpleName}")
        return when (configClass.simpleName) {
            "WildAdsConfig" -> {
                WildAdsConfig(true) as T
            }
            "WildMediationConfig" -> {
                try {
                    val configClass = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                    val companionField = configClass.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    // The default is read through the companion's DEFAULT getter. Any reflection
                    // failure is reported as a DecodingError, which getConfig does not catch.
                    val defaultField = companion.javaClass.getMethod("getDEFAULT")
                    val defaultConfig = defaultField.invoke(companion)
                    defaultConfig as T
                } catch (e: Exception) {
                    throw ConfigError.DecodingError(Exception("Failed to create default WildMediationConfig: ${e.message}"))
                }
            }
            else -> {
                throw ConfigError.DecodingError(Exception("Unsupported config type: ${configClass.simpleName}"))
            }
        }
    }

    /**
     * Returns seconds since the epoch. A stored 0 counts as unset, and `apply` persists the new
     * value asynchronously.
     */
    private fun getActivationDate(): Long {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        var activationDate = prefs.getLong("activation_date", 0L)
        if (activationDate == 0L) {
            activationDate = System.currentTimeMillis() / 1000
            prefs.edit().putLong("activation_date", activationDate).apply()
        }
        return activationDate
    }

    /**
     * On API 28 and above this reads `longVersionCode`; older versions read the deprecated int
     * `versionCode`. Any exception yields "1".
     */
    private fun getAppBuildNumber(): String {
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
            }
        } catch (e: Exception) {
            "1"
        }
    }
}
