/*
 * Tests PlacementManager's checks of whether a placement may show, using one decoded config. In
 * that config "p" allows one rewarded impression a day with 60 between impressions and blocks
 * paying users and first sessions, "off" is disabled, and "resume" is an interstitial that needs
 * time in the background. manager() builds a fresh manager to mimic a restart: daily counts come
 * back from preferences while interval timers start empty. DateChecker.init must run before a
 * manager is built, and calling it again after editing its preferences is how a new day is
 * simulated.
 */
package adsmanager.core

import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.utils.MemoryMonitor
import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.beltatia.platform_unity.wildlife_ads.UnityHost
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlacementManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = UnityHost()
    /**
     * The global configs are empty objects, so every rule not set on a placement keeps its
     * default.
     */
    private val config = Json.decodeFromString<WildAdsConfig>(
        """{
  "globalInterstitialPlacementConfig": {},
  "globalRewardedPlacementConfig": {},
  "globalBannerPlacementConfig": {},
  "interstitialPlacementConfigs": {"resume": {"placementId": "resume", "triggerWhenBackFromBackground": true, "minTimeOnBackground": 1}},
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
        // Paying and first session are both set so that several rules fail at once; the code
        // returned then shows which rule canShowPlacement checks first.
        host.paying = true
        host.firstSession = true
        val first = manager()
        // "off" also blocks paying users, yet the disabled check is reported first.
        assertEquals("disabledPlacement", first.canShowPlacement("off", AdType.REWARDED)?.code)
        first.incrementImpressionCount("p")
        first.adClosed("p", AdType.REWARDED)
        // adClosed starts the 60 timer, so the interval rule is reported ahead of the paying-user,
        // first-session and daily-limit rules that also fail here.
        assertEquals("breaksIntervalRule", first.canShowPlacement("p", AdType.REWARDED)?.code)

        // The new manager has no interval timer, so each later assertion clears one host flag to
        // expose the next rule in order: paying user, then first session, then the daily limit.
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
        // With the host flags at their defaults and no impressions yet, every rule passes and no
        // error is returned.
        assertNull(first.canShowPlacement("p", AdType.REWARDED))
        first.incrementImpressionCount("p")
        assertEquals(1, first.getPlacementState("p", AdType.REWARDED)?.dailyImpressionCount)

        // Calling init again on the same day keeps the stored count, so a new manager still sees 1
        // of 1 and reports dailyLimitReached.
        DateChecker.init(app)
        assertEquals("dailyLimitReached", manager().canShowPlacement("p", AdType.REWARDED)?.code)

        // The app is started again on a later day.
        app.getSharedPreferences("WildAds_DateChecker", Context.MODE_PRIVATE).edit().putLong("last_day", 0).commit()
        // After last_day is overwritten, init treats this start as a new day, so the next manager
        // reads a daily count of 0 and "p" can show again.
        DateChecker.init(app)
        val nextDay = manager()
        assertNull(nextDay.canShowPlacement("p", AdType.REWARDED))
        assertEquals(0, nextDay.getPlacementState("p", AdType.REWARDED)?.dailyImpressionCount)
    }

    @Test
    fun interstitialWaitsForTimeInBackground() {
        // As at process start: the manifest's startup provider, then the game's activity.
        Robolectric.buildContentProvider(InitializationProvider::class.java)
            .create("com.beltatia.free.online.games.suspects.androidx-startup")
        // The activity is built after the startup provider has run, so ProcessLifecycleOwner sees
        // it start and resume.
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = manager()
        // The manager observes the process lifecycle, which is how it learns when the app went to
        // the background and for how long.
        ProcessLifecycleOwner.get().lifecycle.addObserver(manager)
        // "resume" needs at least minTimeOnBackground of background time and has had none; "level"
        // has no config of its own and passes.
        assertEquals("notEnoughTimeInBackground", manager.canShowPlacement("resume", AdType.INTERSTITIAL)?.code)
        assertNull(manager.canShowPlacement("level", AdType.INTERSTITIAL))

        // The process counts as stopped once its last activity has been stopped for 700 ms.
        game.pause().stop()
        // Idling the looper runs the delayed stop, and the real 1.1 s sleep then lets more than
        // the 1 minimum pass before the activity comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(1_100)
        game.start().resume()
        assertNull(manager.canShowPlacement("resume", AdType.INTERSTITIAL))
        // The process lifecycle is shared by the later tests: it is left stopped, as when the game is closed.
        game.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
