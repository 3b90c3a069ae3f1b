/*
 * Wires the ads SDK together around one Activity. Construction builds the memory monitor,
 * analytics, configuration, placement and mediation parts, registers this instance as shared, and
 * adds the placement manager as a process lifecycle observer. initialize fetches the remote config
 * on an IO coroutine, hands it to the memory monitor and placement manager on the main thread,
 * then starts the mediation, tracking progress in sdkInitState. Each show request must pass the
 * placement rules and the delegate's veto, waits an optional delay, goes to the mediation, and its
 * outcome updates placement counts and analytics. Mediation callbacks come back through a wrapping
 * reporter that also notifies the delegate.
 */
package adsmanager.core

import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.DebugActivity
import adsmanager.core.debug.SDKInitState
import adsmanager.core.internal.AdReward
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.mediation.MediationController
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.MemoryMonitor
import adsmanager.core.utils.safeFatalError

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.UUID

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ads SDK facade: loads the remote configuration, applies the placement rules and shows ads
 * through the mediation.
 */
class WildlifeAdsManager(
    private val activity: Activity,
    private val platformWrapper: PlatformWrapper
) : IWildlifeAdsManager {

    /**
     * The helpers below get this application context; only the mediation, the UI-thread hop in
     * init and the debug-screen launch use the Activity itself.
     */
    private val context = activity.applicationContext
    private val memoryMonitor = MemoryMonitor(context)
    val analytics = AnalyticsReporter(platformWrapper, memoryMonitor)
    private val configurationManager = ConfigurationManager(context, platformWrapper)
    internal val placementManager = PlacementManager(context, memoryMonitor, platformWrapper)
    /**
     * Runs the delayed blocks of runAfter on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * IO scope for initialize; the SupervisorJob keeps one failed launch from cancelling the scope
     * for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set by initialize. Until then, cache, impression and close events reach no delegate, and no
     * delegate veto applies to shows.
     */
    private var delegate: IAdsDelegate? = null
    /**
     * Set by the reporter's initializationFail and by onMediationError, which reports only while
     * it is still false. It is volatile so a write on one thread is seen on another.
     */
    @Volatile
    private var mediationInitFailReported = false

    /**
     * Goes from NOT_INITIALIZED to INITIALIZING in initialize, then to INITIALIZED or FAILED.
     * onMediationError can set FAILED while no interstitial controller exists.
     */
    var sdkInitState = SDKInitState.NOT_INITIALIZED
        private set

    /**
     * The reporter the mediation uses: a cached ad is also told to the delegate, and a reported
     * initialization failure is noted.
     */
    private val mediationAnalytics = object : IAnalyticsReporter by analytics {
        // Analytics is recorded first, then the delegate learns the ad type is cached; without a
        // delegate only the analytics event happens.
        override fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo) {
            analytics.cacheSuccess(request, adInfo)
            delegate?.adCache(request.adType)
        }

        override fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo) {
            analytics.bannerCacheSuccess(opportunity, adInfo)
            delegate?.adCache(AdType.BANNER)
        }

        // The failure is marked as reported before it is forwarded, so a later onMediationError
        // for the same start does not send a second initialization failure.
        override fun initializationFail(mediationId: String, sdkVersion: String, error: AdError) {
            mediationInitFailReported = true
            analytics.initializationFail(mediationId, sdkVersion, error)
        }
    }

    /**
     * Declared after mediationAnalytics because Kotlin runs property initializers in order; moved
     * above it, the controller would receive null. Uncaught errors in its async scope go to
     * onMediationError, and the SupervisorJob keeps one failing child from cancelling the others.
     */
    internal val mediation = MediationController(
        platformWrapper.getFirstInstallId(),
        mediationAnalytics,
        activity,
        memoryMonitor,
        asyncScope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> onMediationError(e) }
        )
    )

    /**
     * shared is overwritten by each new manager. Lifecycle observers must be added on the main
     * thread, hence runOnUiThread, so the registration may happen after the constructor returns.
     */
    init {
        shared = this
        activity.runOnUiThread {
            ProcessLifecycleOwner.get().lifecycle.addObserver(placementManager)
        }
    }

    /**
     * Returns at once; the work runs on the IO scope, and completion is called from that
     * coroutine, not on the main thread. A null playerId is sent as an empty string.
     */
    override fun initialize(
        projectId: String,
        environment: String,
        playerId: String?,
        activity: Activity,
        delegate: IAdsDelegate,
        completion: () -> Unit
    ) {
        DateChecker.init(context)
        // Stored before the launch so cache callbacks that arrive while the mediation starts
        // already reach the delegate.
        this.delegate = delegate
        sdkInitState = SDKInitState.INITIALIZING
        scope.launch {
            try {
                configurationManager.initialize(
                    projectId, environment, playerId ?: "", listOf(WildAdsConfig::class.java)
                )
                val config = configurationManager.getConfig(WildAdsConfig::class.java)
                // The config reaches the memory monitor and placement rules on the main thread,
                // and before mediation.initialize, so placementManager.adsConfig is set by the
                // time onMediationError may read its mediation name.
                withContext(Dispatchers.Main) {
                    memoryMonitor.onConfigurationChanged(config)
                    placementManager.onConfigurationChanged(config)
                }
                // Each impression the mediation reports becomes impression data for the delegate;
                // the current delegate is read at callback time.
                mediation.initialize(config) { info ->
                    this@WildlifeAdsManager.delegate?.adImpression(info.extractAdImpressionData())
                }
                // Only promotes from INITIALIZING, so a FAILED set meanwhile by onMediationError
                // is not overwritten.
                if (sdkInitState == SDKInitState.INITIALIZING) sdkInitState = SDKInitState.INITIALIZED
            } catch (e: Exception) {
                Log.e(TAG, "Initialization failed", e)
                sdkInitState = SDKInitState.FAILED
                // Config or mediation failures land here. An AdError is passed on as is; anything
                // else is wrapped with its message, or an empty one. Mediation id and version are
                // reported as unknown.
                analytics.initializationFail(
                    "unknown", "unknown", e as? AdError ?: AdError.FailedToInitializeMediation(e.message ?: "")
                )
            }
            // Reached after either branch, so both success and a caught failure end with
            // completion.
            completion()
        }
    }

    /**
     * Hands an edited configuration to the placement rules, the memory monitor and the mediation.
     */
    fun applyConfiguration(config: WildAdsConfig) {
        // Applied on the caller's thread in the same order as in initialize, plus the mediation,
        // which initialize reaches through mediation.initialize instead.
        memoryMonitor.onConfigurationChanged(config)
        placementManager.onConfigurationChanged(config)
        mediation.onConfigurationChanged(config)
    }

    /**
     * An error of the mediation's coroutines. Before the ad controllers exist it is a failed
     * mediation start, which is reported once; it never ends the process.
     */
    private fun onMediationError(e: Throwable) {
        Log.e(TAG, "Mediation error", e)
        FirebaseCrashlytics.getInstance().safeFatalError(e)
        // A missing interstitial controller is taken to mean the mediation has not finished
        // starting; later errors are only logged and sent to Crashlytics.
        if (mediation.interstitialController == null) {
            sdkInitState = SDKInitState.FAILED
            if (!mediationInitFailReported) {
                mediationInitFailReported = true
                // The mediation name comes from the active config and reads as the string null
                // when there is none; the version falls back to unknown when no adapter is active.
                analytics.initializationFail(
                    placementManager.adsConfig?.mediation.toString(),
                    analytics.activeMediationAdapter?.version ?: "unknown",
                    e as? AdError ?: AdError.FailedToInitializeMediation(e.message ?: e.toString())
                )
            }
        }
    }

    override fun getSecondsToResetImpressionCount(placementId: String): Int {
        return placementManager.secondsToResetDailyImpressionCount()
    }

    override fun isMaxImpressionsPerDayEnabled(placementId: String, adType: AdType): Boolean {
        // An unknown placement answers false.
        return placementManager.getPlacementState(placementId, adType)?.maxImpressionsPerDayEnabled ?: false
    }

    override fun getMaxViews(placementId: String, adType: AdType): Int {
        return placementManager.getPlacementState(placementId, adType)?.maxImpressionsPerDay ?: 0
    }

    override fun getRemainingViews(placementId: String, adType: AdType): Int {
        val state = placementManager.getPlacementState(placementId, adType) ?: return 0
        // Never negative: with a max of 5 and 3 shown it answers 2, and with 7 shown it answers 0
        // instead of -2. An unknown placement answers 0.
        return (state.maxImpressionsPerDay - state.dailyImpressionCount).coerceAtLeast(0)
    }

    override fun showInterstitialAd(placementId: String, onAdClosed: () -> Unit, completion: (AdError?) -> Unit) {
        val config = placementManager.adsConfig
        // Delay in seconds is the placement's own delayToShowAd, else the global interstitial
        // delay with its fallback, else 0 when there is no config. A placement set to 3 waits 3 s
        // even if the global says 5.
        val delaySeconds = config?.interstitialPlacementConfigs?.get(placementId)?.delayToShowAd?.value
            ?: config?.globalInterstitialPlacementConfig?.delayToShowAdWithFallback() ?: 0
        showFullScreenAd(placementId, AdType.INTERSTITIAL, delaySeconds, {
            // The delegate is told before the caller's onAdClosed; interstitials carry no reward.
            delegate?.adClosed(AdType.INTERSTITIAL, placementId, null)
            onAdClosed()
        }, completion)
    }

    override fun showRewardedAd(
        reward: AdReward,
        placementId: String,
        onAdClosed: (AdReward) -> Unit,
        completion: (AdError?) -> Unit
    ) {
        val config = placementManager.adsConfig
        val specific = config?.rewardedPlacementConfigs?.get(placementId)
        val global = config?.globalRewardedPlacementConfig
        // Same lookup as for interstitials, but using the rewarded configs.
        val delaySeconds = specific?.delayToShowAd?.value ?: global?.delayToShowAdWithFallback() ?: 0
        // A separate delay for the reward callback only. With a value of 2, the delegate hears
        // adClosed at once and onAdClosed(reward) runs 2 s later on the main thread.
        val rewardDelaySeconds = specific?.delayToTriggerRewardCallback?.value
            ?: global?.delayToTriggerRewardCallbackWithFallback() ?: 0
        showFullScreenAd(placementId, AdType.REWARDED, delaySeconds, {
            delegate?.adClosed(AdType.REWARDED, placementId, reward)
            runAfter(rewardDelaySeconds) { onAdClosed(reward) }
        }, completion)
    }

    /**
     * Shared path of both full-screen types: record the opportunity, check placement rules and
     * then the delegate, wait the delay, show through the mediation and report the outcome.
     * completion gets null on success, otherwise the refusal or the show error.
     */
    private fun showFullScreenAd(
        placementId: String,
        adType: AdType,
        delaySeconds: Int,
        onAdClosed: () -> Unit,
        completion: (AdError?) -> Unit
    ) {
        // One id ties the opportunity event to any failure event of this attempt.
        val opportunityId = UUID.randomUUID()
        analytics.viewOpportunity(adType, placementId, opportunityId)
        // Placement rules are asked first. The delegate's evaluateDisplayAttempt runs only if the
        // rules allow the show, and a non-null result from either is the refusal.
        val refusal = placementManager.canShowPlacement(placementId, adType)
            ?: delegate?.evaluateDisplayAttempt(adType, placementId)
        // A refusal reports the failure without swap params and calls completion synchronously on
        // the caller's thread.
        if (refusal != null) {
            analytics.viewOpportunityFail(adType, placementId, opportunityId, refusal, null)
            completion(refusal)
            return
        }
        // The rules are judged now, not when the delay ends; only the show itself waits
        // delaySeconds.
        runAfter(delaySeconds) {
            mediation.showFullScreenAd(placementId, opportunityId, adType, {
                // Placement bookkeeping for the close runs before the type-specific close
                // handling.
                placementManager.adClosed(placementId, adType)
                onAdClosed()
            }) { error, swapParams ->
                if (error != null) {
                    analytics.viewOpportunityFail(adType, placementId, opportunityId, error, swapParams)
                } else {
                    // Only a successful show counts toward the daily impression limit.
                    placementManager.incrementImpressionCount(placementId)
                }
                completion(error)
            }
        }
    }

    /**
     * Zero or a negative value runs block immediately on the current thread; otherwise it is
     * posted to the main looper. seconds * 1000L is computed as a Long, so 3 becomes 3000 ms.
     */
    private fun runAfter(seconds: Int, block: () -> Unit) {
        if (seconds <= 0) block() else mainHandler.postDelayed(block, seconds * 1000L)
    }

    /**
     * Checks placement rules first, then whether a rewarded ad is loaded; unlike showRewardedAd,
     * the delegate is not asked. A true answer logs a start event, and a false one logs a fail
     * event with the reason.
     */
    override fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean {
        val opportunityId = UUID.randomUUID()
        analytics.rewardedButtonViewOpportunity(placementId, opportunityId)
        val error = placementManager.canShowPlacement(placementId, AdType.REWARDED)
            ?: if (!mediation.isRewardedAdReady()) AdError.AdNotReady() else null
        if (error != null) {
            analytics.rewardedButtonViewFail(placementId, opportunityId, error)
            return false
        }
        analytics.rewardedButtonViewStart(placementId, opportunityId)
        return true
    }

    override fun showBanner(position: BannerAutoPosition) {
        mediation.showBanner(position)
    }

    override fun hideBanner() {
        mediation.hideBanner()
    }

    override fun destroyBanner() {
        mediation.destroyBanner()
    }

    /**
     * DebugActivity reads WildlifeAdsManager.shared, which is this instance only if it is the most
     * recently created one.
     */
    override fun showDebugView() {
        activity.startActivity(Intent(activity, DebugActivity::class.java))
    }

    override fun updatePlayerId(playerUserId: String?) {
        // A null id is sent as an empty string, as in initialize.
        configurationManager.updatePlayerId(playerUserId ?: "")
    }

    companion object {
        private const val TAG = "WildlifeAdsManager"

        /**
         * The most recently created manager, for the debug screens.
         */
        @JvmStatic
        var shared: WildlifeAdsManager? = null
            private set
    }
}
