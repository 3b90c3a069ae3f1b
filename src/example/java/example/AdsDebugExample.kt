/*
 * Sets up a MAX configuration on a local config server, initializes the bridge and polls until its
 * completion callback fires. It then builds the DebugActivity that showDebugView started and works
 * through that screen's containers. Rows are found by collecting every TextView with id row_label
 * under a container and matching on part of its text. Each step depends on what the step before it
 * left on the screen. The placement edit is checked through the bridge's getMaxViews, read both
 * before and after saving. The last step opens the first listed analytics event in its own details
 * screen, built from the Intent the debug screen recorded.
 */
package example

import adsmanager.core.R
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.debug.AnalyticsEventDetailsActivity
import adsmanager.core.debug.DebugActivity
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.AdsConfigServer
import java.io.File

/**
 * The ads debug screen: Unity initializes the SDK (MAX mediation from the config server stand-in) and calls
 * showDebugView; Android opens the screen, and the example reads it, edits a placement, loads an ad unit and opens an
 * analytics event, printing what the screen and Unity's entries answer.
 */
object AdsDebugExample {
    /**
     * The second rewarded unit, max-rewarded-2, is the one the networks section loads later. The
     * shop placement starts with a daily limit of 1, and the dialog below raises it to 3.
     */
    private const val CONFIG = """{
  "mediation": "MAX",
  "maxConfig": {"sdkKey": "example-key", "interstitialAdUnits": [{"adUnitId": "max-interstitial-1"}],
    "rewardedAdUnits": [{"adUnitId": "max-rewarded-1"}, {"adUnitId": "max-rewarded-2"}], "bannerAdUnits": []},
  "globalInterstitialPlacementConfig": {},
  "globalRewardedPlacementConfig": {"enableTimerBetweenImpressions": false},
  "globalBannerPlacementConfig": {"enabled": false},
  "rewardedPlacementConfigs": {"shop": {"placementId": "shop", "maxImpressionsPerDay": 1, "maxImpressionsPerDayEnabled": true}}
}"""

    private fun say(line: String) = println("ads debug: $line")

    /**
     * Polls for up to 15 s, idling the main looper on each pass so that posted callbacks can run.
     * On timeout it returns without a word, so the caller goes on with whatever state the SDK or
     * screen is in.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Collects labels depth first, in child order. A view with id row_label is cast to TextView
     * and its children are not searched. A row_label view that is not a TextView would throw here.
     */
    private fun View.labels(): List<TextView> = when {
        id == R.id.row_label -> listOf(this as TextView)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).labels() }
        else -> emptyList()
    }

    /**
     * Matches on a substring and takes the first hit in tree order. It throws
     * NoSuchElementException when no label contains the text, so every lookup below needs its row
     * to be on screen already.
     */
    private fun View.label(text: String) = labels().first { text in it.text }

    fun run(activity: Activity) {
        // As on a fresh install: the SDK applies a configuration cached by an earlier run before the served one.
        File(activity.filesDir, "com.vendor.platform.remoteconfigsdk.cache/ads-sdk.json").delete()
        val server = AdsConfigServer(mapOf("ads-sdk" to CONFIG))
        // The base URL must be set before initialize, so that the SDK's configuration request
        // reaches the local server.
        ConfigurationManager.baseURL = server.url()
        val bridge = WildlifeAdsUnityBridge
        var initialized = false
        // Only the last callback matters here: it sets initialized, which waitFor polls. The
        // analytics callback ignores its arguments. The four nulls take the positions that
        // AdsExample fills with the loaded, hidden, impression and display-evaluation callbacks.
        bridge.initialize(
            "example-project", "development", "player-1", { _, _, _ -> },
            { false }, { false }, { true }, { "install-1" }, { "2.6.3" }, { "phone" }, { "Pixel" }, { "ES" },
            { "Europe/Madrid" }, { "es" }, { "2.6.3" }, { "15" }, { "4364" }, { 7 }, { "wifi" }, { 1_700_000_000L },
            null, null, null, null, { initialized = true }
        )
        waitFor { initialized }

        say("showDebugView returned ${bridge.showDebugView()}")
        // Under Robolectric, starting an activity only records its Intent. nextStartedActivity
        // takes that Intent, and setup runs create, start and resume so that the screen's views
        // exist.
        val controller = Robolectric.buildActivity(DebugActivity::class.java, shadowOf(activity).nextStartedActivity)
        val screen = controller.setup().get()
        say(screen.findViewById<TextView>(R.id.sdk_status).text.toString().replace("\n", ", "))

        val placements = screen.findViewById<View>(R.id.placements_container)
        placements.label("rewardedVideo").performClick()
        placements.labels().forEach { say("placement row: ${it.text.toString().replace("\n", " | ")}") }

        say("Unity's getMaxViews(shop) before the edit: ${bridge.getMaxViews("shop", 0)}")
        // The trailing line break matches only a label in which shop ends a line, so other labels
        // that contain shop elsewhere are skipped. The click must open an AlertDialog, or the cast
        // on the next line fails.
        placements.label("shop\n").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_max_impressions)!!.setText("3")
        // Clicking the positive button saves the edit. Idling the main looper runs whatever the
        // save posted before the bridge is asked again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        say("saved max impressions 3; Unity's getMaxViews(shop) now: ${bridge.getMaxViews("shop", 0)}")

        val networks = screen.findViewById<View>(R.id.networks_container)
        networks.labels().forEach { say("network row: ${it.text}") }
        networks.label("MAX rewardedVideo").performClick()
        // unit keeps a reference to the same TextView, so the wait below sees the row's text
        // change in place after the click starts the load.
        val unit = networks.label("max-rewarded-2")
        unit.performClick()
        // On timeout the row text printed next is still the one without loaded=true.
        waitFor { "loaded=true" in unit.text }
        say("ad unit row after the click: ${unit.text.toString().replace("\n", " | ")}")

        controller.pause().resume()
        val events = screen.findViewById<View>(R.id.events_container).labels()
        // Treats the list order as newest first: the first three labels are printed as the newest.
        // events.first() below throws if no events are listed.
        say("${events.size} analytics events listed, newest: ${events.take(3).map { it.text }}")
        events.first().performClick()
        // Opening an event records an Intent on the debug screen's shadow, which is built into the
        // details screen in the same way as the debug screen.
        val details = Robolectric.buildActivity(
            AnalyticsEventDetailsActivity::class.java, shadowOf(screen).nextStartedActivity
        ).setup().get()
        val parameters = details.findViewById<ViewGroup>(R.id.parameters_container)
        // minOf keeps the parameter loop within the rows present, so an event with fewer than
        // three parameters prints them all.
        say("details: ${details.findViewById<TextView>(R.id.event_name_value).text}, " +
            "${details.findViewById<TextView>(R.id.parameter_count_value).text} parameters, first: " +
            (0 until minOf(3, parameters.childCount)).map { i ->
                val row = parameters.getChildAt(i)
                "${row.findViewById<TextView>(R.id.parameter_key).text}=${row.findViewById<TextView>(R.id.parameter_value).text}"
            })
        server.stop()
    }
}
