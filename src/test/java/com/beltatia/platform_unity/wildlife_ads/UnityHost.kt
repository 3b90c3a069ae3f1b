/*
 * Plays Unity in the ads tests. initialize and wrapper hand the bridge a fixed set of supplier
 * lambdas, most returning constants, plus callbacks that append to events and log, which tests
 * then poll with waitFor. paying, firstSession and allowDisplay are read by the lambdas at each
 * call, so a test can change them after initializing. The companion also holds CONFIG, a headless
 * configuration with one rewarded, one interstitial and one banner unit, plus rules for the shop
 * and off placements.
 */
package com.beltatia.platform_unity.wildlife_ads

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * Plays Unity's part in the tests: the callbacks it hands to the bridge record what comes back.
 */
class UnityHost(var paying: Boolean = false, var firstSession: Boolean = false, var allowDisplay: Boolean = true) {
    /**
     * Each analytics event as its name and a map built by zipping the key and value arrays;
     * copy-on-write so tests can read it while callbacks append.
     */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /**
     * Lines such as loaded, hidden, impression, shown and error records, which tests match as
     * exact strings.
     */
    val log = CopyOnWriteArrayList<String>()

    fun eventNames() = events.map { it.first }

    /**
     * Returns what the bridge's initialize returns; the last lambda logs init done when
     * initialization completes.
     */
    fun initialize(playerId: String = "player-1"): Boolean = WildlifeAdsUnityBridge.initialize(
        "project", "test", playerId,
        { name, keys, values -> events += name to keys.zip(values).toMap() },
        { paying }, { firstSession }, { true }, { "install-1" }, { "1.0" }, { "phone" }, { "model" },
        { "ES" }, { "UTC" }, { "es" }, { "1.0.0" }, { "14" }, { "100" }, { 3 }, { "wifi" }, { 0L },
        { type, placement -> log += "loaded $type $placement" },
        object : IAdsDelegateCallbacks.AdHiddenCallback {
            override fun onAdHidden(adType: Int, placementId: String) { log += "hidden $adType $placementId" }
        },
        object : IAdsDelegateCallbacks.AdImpressionCallback {
            // Logs all six fields in order, with null ones printed as null.
            override fun onAdImpression(
                adPlatform: String, currency: String?, revenue: Double, adFormat: String?, adSource: String?, adUnitName: String?
            ) { log += "impression $adPlatform $currency $revenue $adFormat $adSource $adUnitName" }
        },
        { _, _ -> allowDisplay },
        { log += "init done" }
    )

    /**
     * The same event and supplier lambdas as initialize, without the ad callbacks.
     */
    fun wrapper() = UnityPlatformWrapper(
        { name, keys, values -> events += name to keys.zip(values).toMap() },
        { paying }, { firstSession }, { true }, { "install-1" }, { "1.0" }, { "phone" }, { "model" },
        { "ES" }, { "UTC" }, { "es" }, { "1.0.0" }, { "14" }, { "100" }, { 3 }, { "wifi" }, { 0L }
    )

    /**
     * onError logs the placement and message but drops the code; onSuccess logs a shown line.
     */
    val errors = object : IAdCallbacks.ErrorCallback {
        override fun onError(placementId: String, errorCode: Int, errorMessage: String) {
            log += "error $placementId $errorMessage"
        }
        override fun onSuccess(placementId: String) { log += "shown $placementId" }
    }

    companion object {
        /** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
        fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            // The deadline is fixed up front, and the condition is checked before each idle, so a
            // condition that already holds returns at once.
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                shadowOf(Looper.getMainLooper()).idle()
                // check throws IllegalStateException once the deadline has passed.
                check(System.currentTimeMillis() < end) { "timed out" }
                // A short sleep gives background threads time between idles.
                Thread.sleep(5)
            }
        }

        /** A served ads configuration with headless mediation that loads at once. */
        const val CONFIG = """{
  "mediation": "HEADLESS",
  "testMediationConfig": {
    "rewardedAdUnits": {"rw": {"adUnitId": "rw", "adType": "rewardedVideo", "shouldDelayLoad": false, "networkName": "AppLovin"}},
    "interstitialAdUnits": {"in": {"adUnitId": "in", "adType": "interstitial", "shouldDelayLoad": false}},
    "bannerAdUnits": {"bn": {"adUnitId": "bn", "adType": "banner", "shouldDelayLoad": false}}
  },
  "globalInterstitialPlacementConfig": {"enableTimerBetweenImpressions": false},
  "globalRewardedPlacementConfig": {"enableTimerBetweenImpressions": false},
  "globalBannerPlacementConfig": {"enableAutomaticDisplay": false},
  "rewardedPlacementConfigs": {
    "shop": {"placementId": "shop", "maxImpressionsPerDay": 1, "maxImpressionsPerDayEnabled": true},
    "off": {"placementId": "off", "enabled": false}
  }
}"""
    }
}
