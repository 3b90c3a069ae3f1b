/*
 * Tests WildlifeAdsUnityBridge against a MockWebServer that serves CONFIG, or a test's own
 * configuration, and records each query string. Each test initializes through UnityHost and waits
 * for the ad types it needs to load. It then calls the bridge and checks the host's log, analytics
 * events and views. The cases cover config fetching and failure, player id refresh, rewarded
 * button rules, rewarded ads with the daily limit and display rejection, failed loads,
 * interstitials, banner placement and rotation, and placement limits.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.configuration.ConfigurationManager
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.Gravity
import android.view.Surface
import android.view.ViewGroup
import android.widget.FrameLayout
import com.beltatia.platform_unity.wildlife_ads.UnityHost.Companion.CONFIG
import com.beltatia.platform_unity.wildlife_ads.UnityHost.Companion.waitFor
import com.unity3d.player.UnityPlayer
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WildlifeAdsUnityBridgeTest {
    private val server = MockWebServer()
    /**
     * Query strings of all configuration requests, in arrival order, for checking parameters.
     */
    private val queries = CopyOnWriteArrayList<String>()
    /**
     * Null makes the server answer 500, as if the fetch failed.
     */
    private var served: String? = CONFIG
    private lateinit var activity: Activity
    private val host = UnityHost()
    private val bridge = WildlifeAdsUnityBridge

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                queries += request.requestUrl!!.query!!
                val config = served ?: return MockResponse().setResponseCode(500)
                return MockResponse().setBody("""{"configurations": {"ads-sdk": $config}}""")
            }
        }
        server.start()
        // Points the bridge's configuration fetch at this server.
        ConfigurationManager.baseURL = server.url("/v1/configurations").toString()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits for init done and for a load report of each given ad type on the default placement.
     */
    private fun initialize(vararg loaded: Int) {
        assertTrue(host.initialize())
        waitFor { "init done" in host.log && loaded.all { "loaded $it default" in host.log } }
    }

    @Test
    fun initializeLoadsServedConfigAndCachesAds() {
        initialize(0, 1, 2)
        // The first request carries the project and the player id passed to initialize.
        assertTrue(queries[0].contains("project=project") && queries[0].contains("player_id=player-1"))
        assertTrue(queries[0].contains("configuration_scopes=ads-sdk"))
        val success = host.events.first { it.first == "ads:cache-success" }.second
        // The cache success event names the served mediation.
        assertEquals("HEADLESS", success["mediation"])
        assertFalse("ads:initialization-fail" in host.eventNames())
    }

    @Test
    fun initializeWithoutUsableConfigReportsFailureAndCompletes() {
        served = null // network error: the built-in default has no mediation settings
        initialize()
        waitFor { "ads:initialization-fail" in host.eventNames() }
        val fail = host.events.first { it.first == "ads:initialization-fail" }.second
        // The failure is reported as an incompatible configuration.
        assertEquals("incompatibleConfig", fail["error_code"])

        // Without a current activity initialize returns false but still calls the completion
        // callback.
        UnityPlayer.currentActivity = null
        host.log.clear()
        assertFalse(host.initialize())
        assertTrue("init done" in host.log)
    }

    @Test
    fun updatePlayerIdRefetchesConfiguration() {
        initialize()
        // A new player id triggers a new configuration request carrying it.
        assertTrue(bridge.updatePlayerId("player-2"))
        waitFor { queries.any { it.contains("player_id=player-2") } }
    }

    @Test
    fun rewardedButtonFollowsPlacementRules() {
        initialize(1)
        // CONFIG enables shop and disables off, so only shop may show the button, and off's
        // refusal is reported as disabledPlacement.
        assertTrue(bridge.evaluateShowRewardedButtonOpportunity("shop"))
        assertFalse(bridge.evaluateShowRewardedButtonOpportunity("off"))
        val fail = host.events.last { it.first == "ads:rewarded-button-view-fail" }.second
        assertEquals("disabledPlacement", fail["error_code"])
        assertTrue("ads:rewarded-button-view-start" in host.eventNames())
    }

    @Test
    fun rewardedAdShownRewardedThenRefusedByDailyLimit() {
        initialize(1)
        // shop allows one impression per day, so one view remains before any show.
        assertEquals(1, bridge.getRemainingViews("shop", 0))
        val rewards = IAdCallbacks.RewardCallback { p, type, amount -> host.log += "reward $p $type $amount" }
        assertTrue(bridge.showRewardedAd("coins", 50, "shop", rewards, host.errors))
        waitFor { "reward shop coins 50" in host.log }
        assertTrue("shown shop" in host.log && "hidden 1 shop" in host.log)
        // Revenue 1.0, rewardedVideo, AppLovin and rw come from the rw unit in CONFIG, reported
        // under the WildMediation platform.
        assertTrue(host.log.contains("impression WildMediation USD 1.0 rewardedVideo AppLovin rw"))
        assertTrue("ads:view-start" in host.eventNames() && "ads:view-close" in host.eventNames())
        // The single allowed view is used up.
        assertEquals(0, bridge.getRemainingViews("shop", 0))

        // The second show on shop is refused by the daily limit.
        bridge.showRewardedAd("coins", 50, "shop", rewards, host.errors)
        waitFor { "error shop Daily limit reached for placement" in host.log }

        // The display lambda now refuses, so a show on chest, a placement with no rules in CONFIG,
        // fails before any reward.
        host.allowDisplay = false
        bridge.showRewardedAd("coins", 50, "chest", rewards, host.errors)
        waitFor { "error chest Display rejected by Unity IAdsDelegate" in host.log }
        // Only the first show granted a reward.
        assertEquals(1, host.log.count { it.startsWith("reward") })
    }

    @Test
    fun nothingLoadedRefusesRewarded() {
        // Every unit is told to fail its load.
        served = CONFIG.replace("\"shouldDelayLoad\": false", "\"shouldFailLoad\": true, \"shouldDelayLoad\": false")
        initialize()
        waitFor { host.eventNames().count { it == "ads:cache-fail" } >= 2 }
        // With nothing loaded the button is refused, and a show reports Ad is not ready.
        assertFalse(bridge.evaluateShowRewardedButtonOpportunity("shop"))
        bridge.showRewardedAd("coins", 1, "shop", { _, _, _ -> host.log += "reward" }, host.errors)
        waitFor { "error shop Ad is not ready" in host.log }
    }

    @Test
    fun interstitialShownThenClosed() {
        // Type 0 is the interstitial type here.
        initialize(0)
        val closed = IAdCallbacks.VoidCallback { host.log += "closed $it" }
        // The closed callback receives the placement id.
        assertTrue(bridge.showInterstitialAd("level_end", closed, host.errors))
        waitFor { "closed level_end" in host.log }
        assertTrue("shown level_end" in host.log && "hidden 0 level_end" in host.log)
    }

    @Test
    fun bannerShownAtEdgeHiddenAndDestroyed() {
        initialize(2)
        // The banner is added as a child of the activity's content view.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val before = content.childCount
        // Position 1 puts the banner at the bottom, centred horizontally.
        assertTrue(bridge.showBanner("banner", 1))
        waitFor { content.childCount == before + 1 }
        val banner = content.getChildAt(before)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(bridge.hideBanner())
        waitFor { banner.parent == null }
        // Position 3 shows the same view again, rotated 90 degrees for a side edge.
        bridge.showBanner("banner", 3)
        waitFor { banner.parent != null }
        assertEquals(90f, banner.rotation)
        // Turned to landscape at 270 degrees the side banner moves to the left, and back in
        // portrait to the right again.
        val display = shadowOf(activity.windowManager.defaultDisplay)
        display.setRotation(Surface.ROTATION_270)
        activity.resources.configuration.orientation = Configuration.ORIENTATION_LANDSCAPE
        // The configuration change broadcast is what prompts the bridge to lay the banner out
        // again for the new rotation.
        activity.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        waitFor { banner.rotation == -90f }
        display.setRotation(Surface.ROTATION_0)
        activity.resources.configuration.orientation = Configuration.ORIENTATION_PORTRAIT
        activity.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        waitFor { banner.rotation == 90f }
        // Destroy removes the view from its parent.
        assertTrue(bridge.destroyBanner())
        waitFor { banner.parent == null }
        assertNull(banner.parent)
    }

    @Test
    fun placementLimitsFromRules() {
        initialize()
        // CONFIG gives shop a rule with a daily maximum of 1.
        assertTrue(bridge.isMaxImpressionsPerDayEnabled("shop", 0))
        assertEquals(1, bridge.getMaxViews("shop", 0))
        // level_end has no rule, so the limit is off and the maximum is Int.MAX_VALUE.
        assertFalse(bridge.isMaxImpressionsPerDayEnabled("level_end", 1))
        assertEquals(Int.MAX_VALUE, bridge.getMaxViews("level_end", 1))
        // The reset countdown lies within one day.
        assertTrue(bridge.getSecondsToResetImpressionCount("shop") in 1..86_400)
    }
}
