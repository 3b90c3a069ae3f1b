/*
 * Runs the same flow once for each mediation. Each pass deletes the cached configuration, serves
 * its own JSON from a new server and keeps its own log, with local print and waitFor helpers.
 * config swaps only the mediation name and that mediation's unit block; the global placement
 * settings are shared. The waits chain on printed prefixes, ending on an impression line built
 * from the platform, currency, revenue and format, for example "impression appLovin USD 0.001
 * BANNER".
 */
package example

import adsmanager.core.configuration.ConfigurationManager
import android.app.Activity
import android.os.Looper
import com.beltatia.platform_unity.wildlife_ads.IAdCallbacks
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import stubserver.AdsConfigServer

/**
 * The ads SDK with AppLovin MAX and then LevelPlay mediation (their SDK stand-ins), each from a
 * served configuration: initialize, a rewarded ad, an interstitial and a banner through the bridge.
 */
object AdsMediationExample {
    fun run(activity: Activity) {
        // The passes run in sequence: the second starts only after the first has stopped its
        // server, and it calls initialize again on the same bridge object.
        for (mediation in listOf("MAX", "LEVEL_PLAY")) run(activity, mediation)
    }

    private fun config(mediation: String): String {
        // The two blocks use different key names: sdkKey with …AdUnits for MAX, appKey with
        // …AdUnitsConfigs for LEVEL_PLAY. Each block is spliced between the mediation field and
        // the global settings.
        val units = if (mediation == "MAX") {
            """"maxConfig": {"sdkKey": "example-key", "interstitialAdUnits": [{"adUnitId": "max-inter"}],
                "rewardedAdUnits": [{"adUnitId": "max-rewarded"}], "bannerAdUnits": [{"adUnitId": "max-banner"}]}"""
        } else {
            """"levelPlayConfig": {"appKey": "example-key", "interstitialAdUnitsConfigs": [{"adUnitId": "lp-inter"}],
                "rewardedAdUnitsConfigs": [{"adUnitId": "lp-rewarded"}], "bannerAdUnitsConfigs": [{"adUnitId": "lp-banner"}]}"""
        }
        return """{"mediation": "$mediation", $units,
            "globalInterstitialPlacementConfig": {"enableTimerBetweenImpressions": false},
            "globalRewardedPlacementConfig": {"enableTimerBetweenImpressions": false},
            "globalBannerPlacementConfig": {"enableAutomaticDisplay": false}}"""
    }

    private fun run(activity: Activity, mediation: String) {
        // As on a fresh install: the SDK applies a configuration cached by an earlier run before the served one.
        File(activity.filesDir, "com.vendor.platform.remoteconfigsdk.cache/ads-sdk.json").delete()
        val server = AdsConfigServer(mapOf("ads-sdk" to config(mediation)))
        ConfigurationManager.baseURL = server.url()
        // A fresh log for each pass keeps the second pass's waits from matching lines printed by
        // the first.
        val log = CopyOnWriteArrayList<String>()
        fun print(line: String) {
            println("[ads $mediation] $line")
            log += line
        }
        // Polls every 5 ms for up to 15 s. On timeout it prints a note and returns, so the pass
        // continues.
        fun waitFor(what: String) {
            val end = System.currentTimeMillis() + 15_000
            while (log.none { it.startsWith(what) } && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            if (log.none { it.startsWith(what) }) print("no \"$what\" within 15 s")
        }
        val completion = object : IAdCallbacks.ErrorCallback {
            override fun onError(placementId: String, errorCode: Int, errorMessage: String) =
                print("error $placementId $errorCode $errorMessage")
            override fun onSuccess(placementId: String) = print("shown $placementId")
        }

        // Only analytics events whose names start with ads:initialization are printed. The
        // display-evaluation lambda always allows. The trailing lambda is the completion callback
        // that prints "init done".
        val started = WildlifeAdsUnityBridge.initialize(
            "example-project", "production", "player-1",
            { name, _, _ -> if (name.startsWith("ads:initialization")) print("analytics $name") },
            { false }, { false }, { true }, { "install-1" }, { "1.0" }, { "phone" }, { "model" },
            { "ES" }, { "UTC" }, { "es" }, { "1.0.0" }, { "14" }, { "100" }, { 3 }, { "wifi" }, { 0L },
            { type, placement -> print("loaded $type $placement") },
            object : IAdsDelegateCallbacks.AdHiddenCallback {
                override fun onAdHidden(adType: Int, placementId: String) = print("hidden $adType $placementId")
            },
            object : IAdsDelegateCallbacks.AdImpressionCallback {
                override fun onAdImpression(
                    adPlatform: String, currency: String?, revenue: Double, adFormat: String?, adSource: String?,
                    adUnitName: String?
                ) = print("impression $adPlatform $currency $revenue $adFormat $adSource $adUnitName")
            },
            { _, _ -> true },
        ) { print("init done") }
        print("initialize returned $started")
        waitFor("init done")
        // Waits for each of the types 0, 1 and 2 to report a load before any show is attempted.
        for (type in 0..2) waitFor("loaded $type")

        WildlifeAdsUnityBridge.showRewardedAd("coins", 50, "shop", { placement, type, amount ->
            print("reward $placement $type $amount")
        }, completion)
        waitFor("reward shop")
        WildlifeAdsUnityBridge.showInterstitialAd("level_end", { print("closed $it") }, completion)
        waitFor("closed level_end")
        WildlifeAdsUnityBridge.showBanner("banner", 1)
        // The awaited prefix follows the impression print order of platform, currency, revenue and
        // format. Only the platform name depends on the mediation.
        waitFor("impression ${if (mediation == "MAX") "appLovin" else "ironSource"} USD 0.001 BANNER")
        WildlifeAdsUnityBridge.destroyBanner()
        server.stop()
    }
}
