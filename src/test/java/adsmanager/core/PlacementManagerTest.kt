package adsmanager.core

import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.utils.MemoryMonitor
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.beltatia.platform_unity.wildlife_ads.UnityHost
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlacementManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = UnityHost()
    private val config = Json.decodeFromString<WildAdsConfig>(
        """{
  "globalInterstitialPlacementConfig": {},
  "globalRewardedPlacementConfig": {},
  "globalBannerPlacementConfig": {},
  "interstitialPlacementConfigs": {"resume": {"placementId": "resume", "triggerWhenBackFromBackground": true, "minTimeOnBackground": 60}},
  "rewardedPlacementConfigs": {
    "p": {"placementId": "p", "enabledForPayingUser": false, "enabledOnFirstSession": false,
          "maxImpressionsPerDay": 1, "maxImpressionsPerDayEnabled": true, "minIntervalBetweenImpressions": 60},
    "off": {"placementId": "off", "enabled": false, "enabledForPayingUser": false}
  }
}"""
    )

    @Before
    fun setUp() = DateChecker.init(app)

    /** A new manager, as after a restart: counts come from preferences, timers start empty. */
    private fun manager() = PlacementManager(app, MemoryMonitor(app), host.wrapper()).also {
        it.onConfigurationChanged(config)
    }

    @Test
    fun rulesAreCheckedInOrder() {
        host.paying = true
        host.firstSession = true
        val first = manager()
        assertEquals("disabledPlacement", first.canShowPlacement("off", AdType.REWARDED)?.code)
        first.incrementImpressionCount("p")
        first.adClosed("p", AdType.REWARDED)
        assertEquals("breaksIntervalRule", first.canShowPlacement("p", AdType.REWARDED)?.code)

        val restarted = manager()
        assertEquals("breaksPayingUserRule", restarted.canShowPlacement("p", AdType.REWARDED)?.code)
        host.paying = false
        assertEquals("breaksFirstSessionRule", restarted.canShowPlacement("p", AdType.REWARDED)?.code)
        host.firstSession = false
        assertEquals("dailyLimitReached", restarted.canShowPlacement("p", AdType.REWARDED)?.code)
    }

    @Test
    fun dailyCountSurvivesRestartAndResetsOnNewDay() {
        val first = manager()
        assertNull(first.canShowPlacement("p", AdType.REWARDED))
        first.incrementImpressionCount("p")
        assertEquals(1, first.getPlacementState("p", AdType.REWARDED)?.dailyImpressionCount)

        DateChecker.init(app)
        assertEquals("dailyLimitReached", manager().canShowPlacement("p", AdType.REWARDED)?.code)

        // The app is started again on a later day.
        app.getSharedPreferences("WildAds_DateChecker", Context.MODE_PRIVATE).edit().putLong("last_day", 0).commit()
        DateChecker.init(app)
        val nextDay = manager()
        assertNull(nextDay.canShowPlacement("p", AdType.REWARDED))
        assertEquals(0, nextDay.getPlacementState("p", AdType.REWARDED)?.dailyImpressionCount)
    }

    @Test
    fun interstitialWaitsForTimeInBackground() {
        val manager = manager()
        manager.onStop(ProcessLifecycleOwner.get())
        assertEquals("notEnoughTimeInBackground", manager.canShowPlacement("resume", AdType.INTERSTITIAL)?.code)
        assertNull(manager.canShowPlacement("level", AdType.INTERSTITIAL))
    }
}
