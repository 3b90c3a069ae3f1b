/*
 * Tests ConfigurationManager against a MockWebServer whose answer the test picks by setting
 * served. The first test checks how a RewardedPlacementConfig and a WildMediationConfig decode a
 * set value, an explicit JSON null and a missing key, and what their WithFallback accessors return
 * for each. The second test loads three times with a fresh manager each time: built-in defaults
 * while the server fails, the served config once it answers, then the stored copy even after the
 * server fails again.
 */
package adsmanager.core

import adsmanager.core.configuration.ConfigValue
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.configuration.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import com.beltatia.platform_unity.wildlife_ads.UnityHost
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private var served: String? = null

    @Before
    fun setUp() {
        // Answers every request with the current served body, or HTTP 500 while served is null, so
        // a test switches what the network returns by assigning served between loads.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                served?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
        }
        server.start()
        // baseURL is static on ConfigurationManager, so it has to point at this server before
        // load() builds a manager.
        ConfigurationManager.baseURL = server.url("/v1/configurations").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun configValueDecodesValueExplicitNullAndMissing() {
        val json = Json { ignoreUnknownKeys = true }
        val set = json.decodeFromString<RewardedPlacementConfig>("""{"maxImpressionsPerDay": 3, "enabled": false}""")
        assertEquals(ConfigValue.Value(3), set.maxImpressionsPerDay)
        assertEquals(false, set.enabledWithFallback())
        // An explicit null decodes to a Kotlin null field, unlike the missing key below that
        // yields ConfigValue.Null, and the fallback accessor turns the null into Int.MAX_VALUE.
        val explicitNull = json.decodeFromString<RewardedPlacementConfig>("""{"maxImpressionsPerDay": null}""")
        assertNull(explicitNull.maxImpressionsPerDay)
        assertEquals(Int.MAX_VALUE, explicitNull.maxImpressionsPerDayWithFallback())
        // With an empty object each field takes its declared default: maxImpressionsPerDay becomes
        // ConfigValue.Null and enabled becomes Value(true).
        val missing = json.decodeFromString<RewardedPlacementConfig>("{}")
        assertEquals(ConfigValue.Null, missing.maxImpressionsPerDay)
        assertEquals(ConfigValue.Value(true), missing.enabled)
        val mediation = json.decodeFromString<WildMediationConfig>("""{"shouldFailInit": true, "initDelayMs": null}""")
        assertEquals(true, mediation.shouldFailInitWithFallback())
        // initDelayMs is explicitly null here, so initDelayMsWithFallback gives 2000, while
        // shouldFailInit keeps its set value.
        assertEquals(2000L, mediation.initDelayMsWithFallback())
    }

    /**
     * Builds a new manager on every call, as on a new app start, so each load shows what a start
     * reads from the network or from disk.
     */
    private fun load(): WildAdsConfig = runBlocking {
        val manager = ConfigurationManager(app, UnityHost().wrapper())
        manager.initialize("project", "test", "player", listOf(WildAdsConfig::class.java))
        manager.getConfig(WildAdsConfig::class.java)
    }

    @Test
    fun configComesFromNetworkThenDiskCacheThenDefault() {
        // served is still null, so the request gets HTTP 500 and the manager falls back to
        // defaults: LEVEL_PLAY mediation and DEBUG log level.
        val default = load()
        assertEquals(MediationId.LEVEL_PLAY, default.mediation)
        assertEquals(LogLevel.DEBUG, default.logLevel)

        // The config is nested under configurations and then "ads-sdk", the shape the manager
        // reads from the response.
        served = """{"configurations": {"ads-sdk": ${UnityHost.CONFIG}}}"""
        assertEquals(MediationId.HEADLESS, load().mediation)

        // Later starts read the stored copy first, whatever the network answers.
        served = null
        val cached = load()
        assertEquals(MediationId.HEADLESS, cached.mediation)
        // The shop limit of 1 also comes from UnityHost.CONFIG, which shows the stored copy holds
        // whole placement configs and not only the mediation field.
        assertEquals(1, cached.rewardedPlacementConfigs?.get("shop")?.maxImpressionsPerDay?.value)
    }
}
