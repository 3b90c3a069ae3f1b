/*
 * Drives the debug screen end to end. Each test serves CONFIG through MockWebServer, initializes
 * the SDK through UnityHost, waits for "init done", and opens DebugActivity from the intent that
 * showDebugView started on the game activity. Rows are found by the text of their row_label views
 * and clicked, and the effect of a click or a saved edit is checked on the screen, through
 * WildlifeAdsManager's PlacementManager and through the Unity bridge. MemoryMonitor's static flag
 * is reset after each test because one test sets it.
 */
package adsmanager.core.debug

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.R
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.utils.MemoryMonitor
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.beltatia.platform_unity.wildlife_ads.UnityHost
import com.beltatia.platform_unity.wildlife_ads.UnityHost.Companion.waitFor
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import com.unity3d.player.UnityPlayer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {
    private val server = MockWebServer()
    private val host = UnityHost()
    private lateinit var game: Activity

    @Before
    fun setUp() {
        // Every request gets the same CONFIG under configurations and "ads-sdk", so initialization
        // ends with MAX mediation and the shop placement.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"configurations": {"ads-sdk": $CONFIG}}""")
        }
        server.start()
        ConfigurationManager.baseURL = server.url("/v1/configurations").toString()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // showDebugView starts the screen from UnityPlayer.currentActivity, and openScreen reads
        // the started intent back from this activity.
        UnityPlayer.currentActivity = game
    }

    @After
    fun tearDown() {
        server.shutdown()
        // The flag is static and set by adUnitClickLoadsItAndShowsItsState, so it is cleared to
        // let later tests load ads as usual.
        MemoryMonitor.shouldMemoryLimitOnShowForAdType = false
    }

    private fun start() {
        assertTrue(host.initialize())
        // initialize returning true does not mean setup has finished, so the test polls the host
        // log until init reports done.
        waitFor { "init done" in host.log }
    }

    private fun openScreen(): DebugActivity {
        assertTrue(WildlifeAdsUnityBridge.showDebugView())
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(DebugActivity::class.java, intent).setup().get()
    }

    /**
     * Collects row_label views depth first in child order, so the list matches the order in which
     * the screen shows its rows.
     */
    private fun View.labels(): List<TextView> = when {
        id == R.id.row_label -> listOf(this as TextView)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).labels() }
        else -> emptyList()
    }

    /**
     * Returns the first label whose text contains the given text; first throws
     * NoSuchElementException when none matches.
     */
    private fun View.label(text: String) = labels().first { text in it.text }

    @Test
    fun opensAndListsPlacementsByAdType() {
        start()
        val screen = openScreen()
        val status = screen.findViewById<TextView>(R.id.sdk_status).text.toString()
        assertTrue(status, "INITIALIZED" in status && "MAX" in status)
        val placements = screen.findViewById<View>(R.id.placements_container)
        // Before any click only the three ad-type headers are listed, in this order.
        assertEquals(listOf("▸ interstitial", "▸ rewardedVideo", "▸ banner"), placements.labels().map { it.text })

        // Clicking a header adds its rows below it: a Global row and one row per placement.
        placements.label("rewardedVideo").performClick()

        val rows = placements.labels().map { it.text.toString() }
        assertTrue(rows.toString(), rows.any { it.startsWith("Global") })
        // The shop row shows its id, then whether it is enabled and today's count over its daily
        // limit of 1 from CONFIG.
        assertTrue(rows.toString(), rows.any { it.startsWith("shop\nenabled=true today=0/1") })
    }

    @Test
    fun savedPlacementEditChangesWhatCanShowPlacementAnswers() {
        start()
        val placementManager = WildlifeAdsManager.shared!!.placementManager
        assertNull(placementManager.canShowPlacement("shop", AdType.REWARDED))
        val placements = openScreen().findViewById<View>(R.id.placements_container)
        // Opens the shop dialog, applies the change, saves with the positive button, then idles
        // the main looper so the save's queued work runs before the next assertion.
        fun edit(change: (AlertDialog) -> Unit) {
            placements.label("rewardedVideo").performClick()
            placements.label("shop").performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            change(dialog)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Rules that are not edited stay as the global config has them: its timer between impressions is off.
        edit {
            it.findViewById<EditText>(R.id.edit_max_impressions)!!.setText("3")
            it.findViewById<SwitchCompat>(R.id.switch_paying_user)!!.isChecked = false
        }
        placementManager.incrementImpressionCount("shop")
        placementManager.adClosed("shop", AdType.REWARDED)
        // With the limit raised to 3 and enableTimerBetweenImpressions off in the global rewarded
        // config, one closed impression neither hits the limit nor starts a timer.
        assertNull(placementManager.canShowPlacement("shop", AdType.REWARDED))
        // The bridge reads back the saved limit of 3.
        assertEquals(3, WildlifeAdsUnityBridge.getMaxViews("shop", 0))

        edit { it.findViewById<SwitchCompat>(R.id.switch_enabled)!!.isChecked = false }
        // Turning the enabled switch off makes canShowPlacement return AdError.DisabledPlacement
        // for shop.
        assertTrue(placementManager.canShowPlacement("shop", AdType.REWARDED) is AdError.DisabledPlacement)
    }

    @Test
    fun placementWithoutItsOwnConfigGetsOneWhenSaved() {
        start()
        // level_end has no config in CONFIG, so the bridge reports no limit, Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, WildlifeAdsUnityBridge.getMaxViews("level_end", 1))
        val placements = openScreen().findViewById<View>(R.id.placements_container)
        placements.label("interstitial").performClick()
        placements.label("level_end").performClick()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_max_impressions)!!.setText("2")
        // Both the value and its enabled switch are set before saving, and the bridge then reports
        // a limit of 2, switched on, for level_end.
        dialog.findViewById<SwitchCompat>(R.id.switch_max_impressions_enabled)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, WildlifeAdsUnityBridge.getMaxViews("level_end", 1))
        assertTrue(WildlifeAdsUnityBridge.isMaxImpressionsPerDayEnabled("level_end", 1))
    }

    @Test
    fun adUnitClickLoadsItAndShowsItsState() {
        // The cache skips every load, so only the click loads the unit.
        MemoryMonitor.shouldMemoryLimitOnShowForAdType = true
        start()
        val networks = openScreen().findViewById<View>(R.id.networks_container)
        // Expanding this network row lists the rewarded ad units from maxConfig, here only rv-1.
        networks.label("MAX rewardedVideo").performClick()
        val unit = networks.label("rv-1")
        // The flag set above makes the cache skip its loads, so rv-1 is still unloaded before the
        // click.
        assertFalse(WildlifeAdsManager.shared!!.isSpecificAdUnitLoaded("rv-1", AdType.REWARDED))

        unit.performClick()

        waitFor { WildlifeAdsManager.shared!!.isSpecificAdUnitLoaded("rv-1", AdType.REWARDED) }
        // After the load finishes, the looper is run for 500 ms so the row's refreshed text is in
        // place before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(unit.text.toString(), "loaded=true" in unit.text && "network=" in unit.text)
    }

    @Test
    fun eventOpensItsDetails() {
        start()
        val screen = openScreen()
        // After init at least one event has been recorded, so the first row exists.
        val row = screen.findViewById<View>(R.id.events_container).labels().first()

        row.performClick()

        val intent = shadowOf(screen).nextStartedActivity
        val details = Robolectric.buildActivity(AnalyticsEventDetailsActivity::class.java, intent).setup().get()
        val name = details.findViewById<TextView>(R.id.event_name_value).text.toString()
        // The row ends with two spaces and the event name, so the name shown on the details screen
        // must match the row that was clicked.
        assertTrue("$name / ${row.text}", name.isNotEmpty() && row.text.endsWith("  $name"))
        assertTrue(details.findViewById<ViewGroup>(R.id.parameters_container).childCount > 0)
    }

    /**
     * MAX with one interstitial and one rewarded unit, banners disabled globally, the rewarded
     * interval timer off, and shop limited to one impression a day.
     */
    companion object {
        const val CONFIG = """{
  "mediation": "MAX",
  "maxConfig": {"sdkKey": "key", "interstitialAdUnits": [{"adUnitId": "in-1"}],
    "rewardedAdUnits": [{"adUnitId": "rv-1"}], "bannerAdUnits": []},
  "globalInterstitialPlacementConfig": {},
  "globalRewardedPlacementConfig": {"enableTimerBetweenImpressions": false},
  "globalBannerPlacementConfig": {"enabled": false},
  "rewardedPlacementConfigs": {"shop": {"placementId": "shop", "maxImpressionsPerDay": 1, "maxImpressionsPerDayEnabled": true}}
}"""
    }
}
