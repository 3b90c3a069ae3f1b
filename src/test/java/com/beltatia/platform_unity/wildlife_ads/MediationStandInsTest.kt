/*
 * Runs rewarded ads through the bridge with MAX and LevelPlay mediation, serving each
 * configuration from a MockWebServer. Fill, network and revenue are controlled through Demand.
 * initialize writes the configuration into served, which the dispatcher reads on every request,
 * then starts the bridge and waits for it. showRewarded waits for a load, shows the ad and checks
 * the reward, show and hide callbacks; the remaining tests cover retry back-off on no fill and a
 * display failure on a finishing activity.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.configuration.ConfigurationManager
import adstandin.Demand
import android.app.Activity
import com.beltatia.platform_unity.wildlife_ads.UnityHost.Companion.waitFor
import com.unity3d.player.UnityPlayer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The bridge's jobs with AppLovin MAX and LevelPlay mediation, through their SDK stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MediationStandInsTest {
    private val server = MockWebServer()
    /**
     * Read by the dispatcher at request time, so each test sets it before initializing.
     */
    private var served = ""
    private lateinit var activity: Activity
    private val host = UnityHost()
    /**
     * Logs placement, reward type and amount, in that order, as checked by showRewarded.
     */
    private val rewards = IAdCallbacks.RewardCallback { p, type, amount -> host.log += "reward $p $type $amount" }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Every path gets the same answer, with served placed under configurations.ads-sdk.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"configurations": {"ads-sdk": $served}}""")
        }
        server.start()
        // Makes the configuration fetch go to this server.
        ConfigurationManager.baseURL = server.url("/v1/configurations").toString()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // The network and revenue set here show up in the impression callback.
        Demand.network = "Pangle"
        Demand.revenue = 0.0125
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Demand's fields outlive the test, so fill and network are put back for the next one.
        Demand.fill = true
        Demand.network = null
    }

    /** Serves a configuration of [mediation] with one rewarded ad unit, [unit], and initializes. */
    private fun initialize(mediation: String, unit: String) {
        // MAX and LevelPlay use different keys for the same single rewarded unit; no interstitial
        // or banner units are served.
        val units = if (mediation == "MAX") {
            """"maxConfig": {"sdkKey": "key", "interstitialAdUnits": [], "rewardedAdUnits": [{"adUnitId": "$unit"}], "bannerAdUnits": []}"""
        } else {
            """"levelPlayConfig": {"appKey": "key", "interstitialAdUnitsConfigs": [], "rewardedAdUnitsConfigs": [{"adUnitId": "$unit"}], "bannerAdUnitsConfigs": []}"""
        }
        served = """{"mediation": "$mediation", $units, "globalInterstitialPlacementConfig": {},
            "globalRewardedPlacementConfig": {}, "globalBannerPlacementConfig": {"enabled": false}}"""
        assertTrue(host.initialize())
        waitFor { "init done" in host.log }
    }

    private fun showRewarded() {
        // Type 1 is the rewarded type in these tests; the load is reported for placement default.
        waitFor { "loaded 1 default" in host.log }
        assertTrue(WildlifeAdsUnityBridge.showRewardedAd("coins", 5, "shop", rewards, host.errors))
        waitFor { "reward shop coins 5" in host.log }
        assertTrue("shown shop" in host.log && "hidden 1 shop" in host.log)
    }

    @Test
    fun rewardedAdThroughMax() {
        initialize("MAX", "max-rewarded")
        showRewarded()
        // MAX reports appLovin as the platform and the ad unit id as the unit name.
        assertTrue(host.log.contains("impression appLovin USD 0.0125 REWARDED Pangle max-rewarded"))
    }

    @Test
    fun rewardedAdThroughLevelPlay() {
        initialize("LEVEL_PLAY", "lp-rewarded")
        showRewarded()
        // LevelPlay reports ironSource, with the network name in the last field instead of the
        // unit id.
        assertTrue(host.log.contains("impression ironSource USD 0.0125 REWARDED Pangle Pangle"))
    }

    /**
     * Parameters of every cache request event, in order.
     */
    private fun requests() = host.events.filter { it.first == "ads:cache-request" }.map { it.second }

    @Test
    fun unfilledLoadsAreRetriedWithGrowingBackOff() {
        // With no fill every load fails until fill is restored after the second failure.
        Demand.fill = false
        initialize("MAX", "max-unfilled")
        waitFor { requests().size == 1 }
        val first = System.currentTimeMillis()
        waitFor { requests().size == 2 }
        val second = System.currentTimeMillis()
        waitFor { host.eventNames().count { it == "ads:cache-fail" } == 2 }
        Demand.fill = true
        waitFor { requests().size == 3 }
        val third = System.currentTimeMillis()
        waitFor { "loaded 1 default" in host.log }

        // The wait before the first retry is at least 900 ms and before the second at least 1900
        // ms, so the back-off grows.
        assertTrue(second - first >= 900 && third - second >= 1900)
        // Each request carries how many retries came before it.
        assertEquals(listOf("0", "1", "2"), requests().map { it["cache_retry_count"] })
        val fail = host.events.first { it.first == "ads:cache-fail" }.second
        assertEquals("failedToLoad" to "No fill", fail["error_code"] to fail["error_description"])
    }

    @Test
    fun displayFailureReachesUnity() {
        initialize("LEVEL_PLAY", "lp-display-failed")
        waitFor { "loaded 1 default" in host.log }
        // A finishing activity makes the show fail even though the ad has loaded.
        activity.finish()
        WildlifeAdsUnityBridge.showRewardedAd("coins", 5, "shop", rewards, host.errors)
        waitFor { host.log.any { it.startsWith("error shop") } }
        assertTrue("error shop Activity is finishing or destroyed" in host.log)
        // A failed display grants no reward and reports no impression.
        assertFalse(host.log.any { it.startsWith("reward") || it.startsWith("impression") })
    }
}
