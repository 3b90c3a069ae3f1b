/*
 * Plays Unity's part against a headless mediation configuration served from a local server. Every
 * callback and filtered analytics event goes through say, which appends to one shared log. waitFor
 * idles the main looper until a line with a given prefix appears, so each step is sequenced on
 * text printed by the step before. The order matters: the first rewarded show uses up shop's daily
 * limit of 1, and the resume placement is refused until the activity controller has been paused
 * and stopped for a while. The banner checks read the activity's content view directly.
 */
package example

import adsmanager.core.configuration.ConfigurationManager
import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.beltatia.platform_unity.wildlife_ads.IAdCallbacks
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.AdsConfigServer
import java.time.Duration

/**
 * The ads SDK as Unity drives it: initialize against the config server stand-in (headless mediation), a rewarded ad
 * twice (the served daily limit of 1 refuses the second), an interstitial, one back from the background (refused until
 * the game has been in the background for its minimum time), a banner, the placement limits.
 */
object AdsExample {
    /**
     * Every unit loads after a 200 ms delay. With the timer between impressions turned off,
     * back-to-back shows are refused only by the placement rules. The resume placement has
     * minTimeOnBackground 1, and the background stretch in run lasts 1.1 s.
     */
    private const val CONFIG = """{
  "mediation": "HEADLESS",
  "testMediationConfig": {
    "rewardedAdUnits": {"rewarded-1": {"adUnitId": "rewarded-1", "adType": "rewardedVideo", "revenue": 0.02, "networkName": "AppLovin", "loadDelayMs": 200}},
    "interstitialAdUnits": {"interstitial-1": {"adUnitId": "interstitial-1", "adType": "interstitial", "revenue": 0.01, "networkName": "Meta", "loadDelayMs": 200}},
    "bannerAdUnits": {"banner-1": {"adUnitId": "banner-1", "adType": "banner", "revenue": 0.001, "loadDelayMs": 200}}
  },
  "globalInterstitialPlacementConfig": {"enableTimerBetweenImpressions": false},
  "globalRewardedPlacementConfig": {"enableTimerBetweenImpressions": false},
  "globalBannerPlacementConfig": {"placementId": "banner", "enableAutomaticDisplay": false},
  "rewardedPlacementConfigs": {"shop": {"placementId": "shop", "maxImpressionsPerDay": 1, "maxImpressionsPerDayEnabled": true}},
  "interstitialPlacementConfigs": {"resume": {"placementId": "resume", "triggerWhenBackFromBackground": true, "minTimeOnBackground": 1}}
}"""

    /**
     * A copy-on-write list lets waitFor scan the log while callbacks append to it, from whatever
     * thread they arrive on. The log is never cleared, so a line seen earlier still satisfies a
     * later wait. For example, waitFor("ad loaded type=0") before the interstitial returns at
     * once, because of the line from the initial loads.
     */
    private val log = java.util.concurrent.CopyOnWriteArrayList<String>()

    private fun say(line: String) {
        log += line
        println("ads: $line")
    }

    /** Runs the main looper, as Android would, until [line] has been printed. */
    private fun waitFor(line: String) {
        val end = System.currentTimeMillis() + 15_000
        while (log.none { it.startsWith(line) } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A timeout adds a note instead of throwing, so run carries on. The note starts with
        // "(no", so it cannot satisfy a later wait.
        if (log.none { it.startsWith(line) }) say("(no \"$line\" within 15 s)")
    }

    /**
     * Takes the activity controller, not the activity, so that run can pause, stop and restart the
     * game for the resume placement.
     */
    fun run(game: ActivityController<Activity>) {
        val activity = game.get()
        val server = AdsConfigServer(mapOf("ads-sdk" to CONFIG))
        ConfigurationManager.baseURL = server.url()
        val bridge = WildlifeAdsUnityBridge
        // The analytics callback pairs keys with values by index: zip drops any unpaired tail, and
        // toMap keeps the last value of a repeated key. The display-evaluation callback always
        // returns true, so only the SDK's own rules refuse a show. The completion lambda logs
        // "initialized", which is awaited below.
        val started = bridge.initialize(
            "example-project", "development", "player-1",
            { name, keys, values -> say("analytics $name ${keys.zip(values).filter { it.first in SHOWN_KEYS }.toMap()}") },
            { false }, { false }, { true }, { "install-1" }, { "2.6.3" }, { "phone" }, { "Pixel" }, { "ES" },
            { "Europe/Madrid" }, { "es" }, { "2.6.3" }, { "15" }, { "4364" }, { 7 }, { "wifi" }, { 1_700_000_000L },
            { type, placement -> say("ad loaded type=$type placement=$placement") },
            object : IAdsDelegateCallbacks.AdHiddenCallback {
                override fun onAdHidden(adType: Int, placementId: String) = say("ad hidden type=$adType placement=$placementId")
            },
            object : IAdsDelegateCallbacks.AdImpressionCallback {
                override fun onAdImpression(
                    adPlatform: String, currency: String?, revenue: Double, adFormat: String?, adSource: String?, adUnitName: String?
                ) = say("impression $adPlatform $revenue $currency $adFormat $adSource $adUnitName")
            },
            { type, placement -> say("evaluate display type=$type placement=$placement -> allow"); true },
            { say("initialized") }
        )
        // This returns before the asynchronous initialization completes, so the value is printed
        // before "initialized".
        say("initialize returned $started")
        waitFor("initialized")
        waitFor("ad loaded type=1")
        waitFor("ad loaded type=0")
        say("show rewarded button for shop: ${bridge.evaluateShowRewardedButtonOpportunity("shop")}")

        // One callback object serves every show call below. It prints the placement so that each
        // wait can tell which show failed or succeeded.
        val results = object : IAdCallbacks.ErrorCallback {
            override fun onError(placementId: String, errorCode: Int, errorMessage: String) =
                say("show failed placement=$placementId code=$errorCode: $errorMessage")

            override fun onSuccess(placementId: String) = say("shown placement=$placementId")
        }
        val reward = IAdCallbacks.RewardCallback { placement, type, amount -> say("reward placement=$placement $amount $type") }
        bridge.showRewardedAd("coins", 50, "shop", reward, results)
        waitFor("reward placement=shop")
        // Printed between the two shows, so remaining views reflects the one impression just spent
        // against shop's limit of 1.
        say("shop views: max ${bridge.getMaxViews("shop", 0)}, remaining ${bridge.getRemainingViews("shop", 0)}, " +
            "limit on ${bridge.isMaxImpressionsPerDayEnabled("shop", 0)}, reset in ${bridge.getSecondsToResetImpressionCount("shop")} s")
        // The second show is expected to be refused through onError, because the daily limit is
        // already reached.
        bridge.showRewardedAd("coins", 50, "shop", reward, results)
        waitFor("show failed placement=shop")

        waitFor("ad loaded type=0")
        bridge.showInterstitialAd("level_end", { say("interstitial closed placement=$it") }, results)
        waitFor("interstitial closed")
        // level_end has no entry of its own in CONFIG, so this prints what the SDK gives an
        // unconfigured placement.
        say("level_end views: max ${bridge.getMaxViews("level_end", 1)}, limit on ${bridge.isMaxImpressionsPerDayEnabled("level_end", 1)}")

        // This runs before any trip to the background, so the resume placement is expected to
        // report a failure.
        bridge.showInterstitialAd("resume", { say("interstitial closed placement=$it") }, results)
        waitFor("show failed placement=resume")
        // The game goes to the background for 1.1 s; the process counts as stopped 700 ms after its last activity.
        game.pause().stop()
        // idleFor runs main-looper tasks that fall due within 1 s of Robolectric's clock. The
        // sleep then lets 1.1 s of real time pass for anything measured by the system clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(1_100)
        game.start().resume()
        say("back from the background")
        bridge.showInterstitialAd("resume", { say("interstitial closed placement=$it") }, results)
        waitFor("interstitial closed placement=resume")

        waitFor("ad loaded type=2")
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The banner is expected to be added as a new last child, at index before. getChildAt
        // returns null when nothing was added, which is why the reads below use safe calls.
        val before = content.childCount
        bridge.showBanner("banner", 0)
        shadowOf(Looper.getMainLooper()).idle()
        val banner = content.getChildAt(before)
        val gravity = (banner?.layoutParams as? FrameLayout.LayoutParams)?.gravity ?: 0
        // The mask keeps only the vertical bits, so a gravity of BOTTOM combined with a horizontal
        // gravity still counts as at the bottom. Infix and binds tighter than ==, so the mask is
        // applied before the comparison.
        say("banner shown: attached=${banner?.parent != null}, at bottom=${gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM}")
        bridge.hideBanner()
        shadowOf(Looper.getMainLooper()).idle()
        say("banner hidden: attached=${banner?.parent != null}")
        bridge.destroyBanner()
        shadowOf(Looper.getMainLooper()).idle()
        say("banner destroyed: attached=${banner?.parent != null}")

        say("update player id: ${bridge.updatePlayerId("player-2")}")
        Thread.sleep(500)
        // The sleep gives any request triggered by the new player id time to reach the server.
        // Each request is split on & and its player_id pair printed; first throws if a request
        // lacks one.
        say("config requests: ${server.requests.map { q -> q.split("&").first { it.startsWith("player_id=") } }}")
        server.stop()
    }

    /**
     * Initialized with the object, before run can be called, even though it is declared after run.
     */
    private val SHOWN_KEYS = setOf("placement", "type", "provider", "revenue", "error_code", "cache_retry_count")
}
