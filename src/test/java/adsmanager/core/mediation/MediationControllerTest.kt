/*
 * Tests MediationController's choice between a placement's own ad and an alternative ad, and how
 * onConfigurationChanged replaces earlier setups. Ad is a fake that is always ready, whose revenue
 * and network are the only things that vary. The shared controller uses a HEADLESS config whose
 * global rewarded swap config blocks Pangle. The placements "fixed", "both" and "off" override the
 * threshold or turn swapping off, and any other name such as "any" falls back to the global
 * settings. chooseAdToBeDisplayed returns the chosen ad, or null, paired with the SwapState
 * explaining the choice.
 */
package adsmanager.core.mediation

import adsmanager.core.AdNetwork
import adsmanager.core.AdType
import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.SwapState
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.utils.AdResult
import adsmanager.core.utils.MemoryMonitor
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.beltatia.platform_unity.wildlife_ads.UnityHost
import com.beltatia.platform_unity.wildlife_ads.UnityHost.Companion.waitFor
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediationControllerTest {
    /**
     * load succeeds at once and show does nothing, so every decision rests on adInfo's revenue and
     * network alone.
     */
    private class Ad(override val revenue: Double, network: AdNetwork = AdNetwork.META) : IWildFullScreenAd {
        override val adUnitId = "unit"
        override val adType = AdType.INTERSTITIAL
        override val adInfo = WildAdInfo(MediationId.HEADLESS, 0.0, network.rawValue, network, revenue, "", "unit", emptyMap(), adType)
        override var isBeingShown = false
        override val isReady = true
        override suspend fun load(): AdResult<WildAdInfo> = AdResult.success(adInfo)
        override fun setListener(listener: IWildFullScreenAdListener) {}
        override fun show(listener: IWildFullScreenAdListener, placementId: String) {}
        override fun removeListener() {}
    }

    /**
     * Built once per test instance from a set-up activity, then initialized with the config below.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup().get().let { activity ->
        val memory = MemoryMonitor(activity)
        MediationController("install", AnalyticsReporter(UnityHost().wrapper(), memory), activity, memory).also {
            it.initialize(Json.decodeFromString<WildAdsConfig>(
                """{"mediation": "HEADLESS", "globalInterstitialPlacementConfig": {}, "globalBannerPlacementConfig": {},
  "globalRewardedPlacementConfig": {"adTypeSwapConfig": {"blockedAdNetworkNames": ["Pangle"]}},
  "rewardedPlacementConfigs": {
    "fixed": {"adTypeSwapConfig": {"thresholdType": "FIXED", "fixedThresholdValue": 0.5}},
    "both": {"adTypeSwapConfig": {"thresholdType": "PERCENTAGE_AND_FIXED", "fixedThresholdValue": 0.5, "percentageThresholdValue": 0.2}},
    "off": {"adTypeSwapConfig": {"enabled": false}}
  }}"""
            ), null)
        }
    }

    private fun choose(placement: String, placementAd: Ad?, alternative: Ad?) =
        controller.chooseAdToBeDisplayed(placement, AdType.REWARDED, placementAd, alternative)

    @Test
    fun alternativeWinsOnlyAboveThreshold() {
        val placementAd = Ad(2.0)
        // With the default threshold and a placement ad of 2.0, 2.31 is enough to swap and 2.29 is
        // not; when the swap fails, the placement ad itself is returned.
        assertEquals(SwapState.SWAP_THRESHOLD_MET, choose("any", placementAd, Ad(2.31)).second)
        assertEquals(placementAd to SwapState.SWAP_THRESHOLD_NOT_MET, choose("any", placementAd, Ad(2.29)))
        // The fixed threshold of 0.5 puts the bar at 2.0 + 0.5 = 2.5, so 2.45 fails and 2.51 wins.
        assertEquals(SwapState.SWAP_THRESHOLD_NOT_MET, choose("fixed", placementAd, Ad(2.45)).second)
        val aboveFixed = Ad(2.51)
        assertEquals(aboveFixed to SwapState.SWAP_THRESHOLD_MET, choose("fixed", placementAd, aboveFixed))
        // Here 20% of 2.0 gives 2.4 and the fixed 0.5 gives 2.5; 2.45 clears only the percentage
        // bar and still fails, so the larger bar must be met, and 2.6 passes.
        assertEquals(SwapState.SWAP_THRESHOLD_NOT_MET, choose("both", placementAd, Ad(2.45)).second)
        assertEquals(SwapState.SWAP_THRESHOLD_MET, choose("both", placementAd, Ad(2.6)).second)
    }

    @Test
    fun swapRulesBeforeThreshold() {
        val alternative = Ad(9.0)
        // On "off", no ad is returned even though a ready alternative exists, so the disabled
        // check comes before readiness.
        assertEquals(null to SwapState.SWAP_DISABLED_FOR_PLACEMENT, choose("off", null, alternative))
        // The blocked name "Pangle" from the global config matches AdNetwork.PANGLE, and the
        // blocked alternative is refused with null.
        assertEquals(null to SwapState.AD_NET_BLACKLISTED, choose("any", null, Ad(9.0, AdNetwork.PANGLE)))
        // With no placement ad, a permitted alternative is returned regardless of its revenue;
        // with no alternative, the placement ad is returned.
        assertEquals(alternative to SwapState.PLACEMENT_AD_TYPE_NOT_READY, choose("any", null, alternative))
        val placementAd = Ad(1.0)
        assertEquals(placementAd to SwapState.ALTERNATIVE_AD_TYPE_NOT_READY, choose("any", placementAd, null))
    }

    @Test
    fun configurationChangeReplacesTheControllersOfEarlierSetups() {
        // Uses its own LifecycleRegistry so the observer count covers only this controller's
        // observers.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val memory = MemoryMonitor(activity)
        val mediation = MediationController(
            "install", AnalyticsReporter(UnityHost().wrapper(), memory), activity, memory, lifecycleOwner = owner
        )
        // The test mediation waits initDelayMs before finishing init, and the config has one
        // interstitial unit whose id names the setup.
        fun config(unit: String, initDelayMs: Int) = Json.decodeFromString<WildAdsConfig>(
            """{"mediation": "HEADLESS", "testMediationConfig": {"shouldDelayInit": true, "initDelayMs": $initDelayMs,
  "interstitialAdUnits": {"u": {"adUnitId": "$unit", "adType": "interstitial"}}},
  "globalInterstitialPlacementConfig": {}, "globalRewardedPlacementConfig": {}, "globalBannerPlacementConfig": {}}"""
        )
        fun interstitialUnits() = mediation.interstitialController?.ads?.map { it.adUnitId }

        // A change while the first setup still waits on the mediation: that setup builds nothing.
        mediation.initialize(config("first", 300), null)
        mediation.onConfigurationChanged(config("second", 0))
        waitFor { interstitialUnits() != null }
        Thread.sleep(1000)
        assertEquals(listOf("second"), interstitialUnits())

        // A change after setup: the old controllers stop observing the lifecycle.
        mediation.onConfigurationChanged(config("third", 0))
        waitFor { interstitialUnits() == listOf("third") }
        // The main looper is idled so that lifecycle work queued on it has run before the
        // observers are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, owner.lifecycle.observerCount)
    }
}
