/*
 * Coordinates ad mediation for one activity. initialize stores the config, then a coroutine on
 * asyncScope builds the adapter for the configured mediation and creates the interstitial,
 * rewarded and optional banner controllers, all sharing that adapter, analytics and asyncScope.
 * showFullScreenAd asks both full-screen controllers for a candidate, lets chooseAdToBeDisplayed
 * pick one using the placement's swap config and revenue thresholds, then reports display, click
 * and close to analytics. A config change cancels and awaits the running setup, cleans up the
 * controllers and calls initialize again. Until setup assigns the controllers, readiness checks
 * return false and showFullScreenAd reports MediationNotInitialized.
 */
package adsmanager.core.mediation

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.BannerAutoPosition
import adsmanager.core.analytics.AdSwapParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SwapState
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.ConfigObserver
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.isEnabled
import adsmanager.core.internal.AdViewRequest
import adsmanager.core.mediation.headless.HeadlessMediationAdapter
import adsmanager.core.mediation.levelplay.LevelPlayMediationAdapter
import adsmanager.core.mediation.max.MaxMediationAdapter
import adsmanager.core.utils.IMemoryMonitor
import adsmanager.core.utils.safeFatalError

import android.app.Activity
import android.util.Log
import android.webkit.WebSettings

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The default scopes use SupervisorJob, so one failing child coroutine does not cancel its
 * siblings. uiScope runs on the main thread and asyncScope on the Default dispatcher.
 */
class MediationController(
    private val firstInstallId: String,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    internal val asyncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get(),
) : ConfigObserver, DefaultLifecycleObserver {

    init {
        // Lifecycle observers must be added on the main thread, so registration is launched on
        // uiScope rather than done inline.
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(this@MediationController)
        }
    }

    private var adImpressionCallback: ((WildAdInfo) -> Unit)? = null
    /**
     * Null until the setup coroutine creates it, and reset to null on a config change.
     */
    private var mediationAdapter: IWildMediationAdapter? = null
    private var adsConfig: WildAdsConfig? = null
    /**
     * Kept across config changes, so the default user agent is fetched at most once after it
     * succeeds.
     */
    private var userAgent: String? = null
    internal var interstitialController: WildFullScreenAdCacheController? = null
    internal var rewardedController: WildFullScreenAdCacheController? = null
    internal var bannerController: BannerController? = null
    private var bannerPreferredPosition: BannerAutoPosition? = null
    /**
     * Holds the wall-clock time in milliseconds of the last displayed full-screen ad for each
     * placement ad type. It is used to report the time since the previous impression.
     */
    internal var lastImpressionTimestampMap: MutableMap<AdType, Long> = mutableMapOf()
    /**
     * Handle to the latest setup coroutine, so a config change can cancel it and wait for it to
     * finish.
     */
    private var setupJob: Job? = null

    /**
     * With the default process owner this runs when the app goes to the background. The first
     * impression after returning then reports no previous-impression gap.
     */
    override fun onStop(owner: LifecycleOwner) {
        lastImpressionTimestampMap = mutableMapOf()
    }

    var isShowingFullScreenAd = false
        private set

    /**
     * Returns before setup finishes. The controllers appear later on asyncScope, so callers must
     * tolerate null controllers until then.
     */
    fun initialize(adsConfig: WildAdsConfig, adImpressionCallback: ((WildAdInfo) -> Unit)?) {
        this.adsConfig = adsConfig
        this.adImpressionCallback = adImpressionCallback
        setupJob = asyncScope.launch {
            preInitializeWebView()
            Log.d("[WildAds]", "User Agent Initialized $userAgent")
            mediationAdapter = createMediationAdapter(adsConfig)
            // Takes a non-null local copy of the property just assigned, for use in the remaining
            // steps.
            val mediationAdapter = mediationAdapter!!
            adsAnalytics.setMediationAdapter(mediationAdapter)
            // The adapter is initialized before any ad objects are created from it.
            mediationAdapter.initialize()

            interstitialController = WildFullScreenAdCacheController(
                mediationAdapter.createInterstitialAds(),
                AdType.INTERSTITIAL,
                adsConfig,
                mediationAdapter.id,
                adsAnalytics,
                memoryMonitor,
                lifecycleOwner,
                asyncScope,
            )

            rewardedController = WildFullScreenAdCacheController(
                mediationAdapter.createRewardedAds(),
                AdType.REWARDED,
                adsConfig,
                mediationAdapter.id,
                adsAnalytics,
                memoryMonitor,
                lifecycleOwner,
                asyncScope,
            )
            // The banner controller is built only when the global banner config is enabled and the
            // adapter returns a banner ad. Otherwise it stays null, and the banner methods do
            // nothing.
            if (adsConfig.globalBannerPlacementConfig.isEnabled) {
                val bannerAd = mediationAdapter.createBannerAd()
                if (bannerAd != null) {
                    // bannerPreferredPosition is read when the controller is built, so a position
                    // passed to showBanner before setup finishes still applies.
                    bannerController = BannerController(
                        ad = bannerAd,
                        analytics = adsAnalytics,
                        adsConfig = adsConfig,
                        activity = activity,
                        memoryMonitor = memoryMonitor,
                        mediationId = mediationAdapter.id,
                        bannerPreferredPosition = bannerPreferredPosition,
                        adImpressionCallback = adImpressionCallback,
                        scope = asyncScope,
                    )
                }
            }
        }
    }

    /**
     * Old controllers are cleaned up before a new adapter is built. A setup still running is
     * cancelled and awaited first, so it builds nothing after the cleanup. The stored impression
     * callback is reused.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // runBlocking blocks the calling thread until the cancelled setup has finished.
        setupJob?.let { runBlocking { it.cancelAndJoin() } }
        bannerController?.cleanup()
        interstitialController?.cleanup()
        rewardedController?.cleanup()
        bannerController = null
        interstitialController = null
        rewardedController = null
        // Dropping the adapter forces initialize to build a fresh one for the new config.
        mediationAdapter = null
        initialize(newConfig, adImpressionCallback)
    }

    // Either full-screen ad type may be swapped in for the other, so both count as ready.
    fun isRewardedAdReady(): Boolean =
        rewardedController?.isAdReady() == true || interstitialController?.isAdReady() == true

    /**
     * This is the mirror of isRewardedAdReady, since either type may stand in for the other.
     */
    fun isInterstitialAdReady(): Boolean =
        interstitialController?.isAdReady() == true || rewardedController?.isAdReady() == true

    /**
     * completion is called with MediationNotInitialized or AdNotReady before showing. Otherwise it
     * is called from the listener when the ad is displayed or fails to display.
     */
    fun showFullScreenAd(
        placementId: String,
        opportunity: UUID,
        placementAdType: AdType,
        onAdClosed: (() -> Unit)?,
        completion: (AdError?, AdSwapParams?) -> Unit
    ) {
        val rewardedController = rewardedController
        val interstitialController = interstitialController
        if (rewardedController == null || interstitialController == null) {
            completion(AdError.MediationNotInitialized(), null)
            return
        }
        val adViewRequest = AdViewRequest(opportunity, placementId, 0.0, placementAdType)
        // Both candidates are fetched even when no swap happens, so both ad infos can be reported
        // in the swap params.
        val interstitialAd = interstitialController.getCandidateAd(adViewRequest)
        val rewardedAd = rewardedController.getCandidateAd(adViewRequest)
        val (adToDisplay, reason) = chooseAdToBeDisplayed(
            placementId = placementId,
            placementAdType = placementAdType,
            placementAd = when (placementAdType) {
                AdType.INTERSTITIAL -> interstitialAd
                else -> rewardedAd
            },
            alternativeAd = when (placementAdType) {
                AdType.INTERSTITIAL -> rewardedAd
                else -> interstitialAd
            },
        )
        val adSwapParams = AdSwapParams(
            swapState = reason,
            config = adSwapConfig(placementId, placementAdType),
            interstitialAdInfo = interstitialAd?.adInfo,
            rewardedAdInfo = rewardedAd?.adInfo,
        )
        // This happens when the chosen side had no candidate, for example when swapping is
        // disabled and the placement ad is null.
        if (adToDisplay === null) {
            completion(AdError.AdNotReady(), adSwapParams)
            return
        }

        adToDisplay.show(object : IWildFullScreenAdListener {
            override fun onAdDisplayed(adInfo: WildAdInfo) {
                isShowingFullScreenAd = true
                // For example, a previous impression at 10000 ms and a display at 25000 ms report
                // a gap of 15000. The gap is null for the first impression of that placement type
                // since the last onStop. The map is keyed by the placement type, not by the type
                // actually shown.
                val previousImpressionTimestamp = lastImpressionTimestampMap[placementAdType]
                val timeSincePrevImpression = if (previousImpressionTimestamp != null) {
                    System.currentTimeMillis() - previousImpressionTimestamp
                } else {
                    null
                }
                adsAnalytics.viewStart(adViewRequest, adInfo, timeSincePrevImpression, adSwapParams)
                adImpressionCallback?.invoke(adInfo)
                // The timestamp is stored after viewStart, so analytics received the gap from the
                // earlier impression.
                lastImpressionTimestampMap[placementAdType] = System.currentTimeMillis()
                completion(null, adSwapParams)
            }

            // A display failure goes to completion with the same swap params, and
            // isShowingFullScreenAd is left as it was.
            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                completion(error, adSwapParams)
            }

            override fun onAdClicked(adInfo: WildAdInfo) {
                adsAnalytics.viewClick(adViewRequest, adInfo)
            }

            override fun onAdClosed(adInfo: WildAdInfo) {
                // The flag is cleared before the caller's close callback runs, so that callback
                // sees no full-screen ad showing.
                isShowingFullScreenAd = false
                adsAnalytics.viewClose(adViewRequest, adInfo)
                onAdClosed?.invoke()
            }
        }, placementId)
    }

    fun showBanner(position: BannerAutoPosition) {
        // The position is remembered even when no banner controller exists yet, so a later setup
        // can use it.
        bannerPreferredPosition = position
        bannerController?.showBanner(position)
    }

    fun hideBanner() {
        bannerController?.hideBanner()
    }

    fun destroyBanner() {
        bannerController?.destroyBanner()
    }

    /**
     * HEADLESS and TEST_MEDIATION share the headless adapter, which is the only one given
     * asyncScope. The other two receive firstInstallId.
     */
    private fun createMediationAdapter(adsConfig: WildAdsConfig): IWildMediationAdapter {
        return when (adsConfig.mediation) {
            MediationId.HEADLESS, MediationId.TEST_MEDIATION -> {
                HeadlessMediationAdapter(adsConfig, memoryMonitor, adsAnalytics, activity, asyncScope)
            }
            MediationId.LEVEL_PLAY -> LevelPlayMediationAdapter(adsConfig, memoryMonitor, activity, adsAnalytics, firstInstallId)
            MediationId.MAX -> MaxMediationAdapter(adsConfig, memoryMonitor, activity, adsAnalytics, firstInstallId)
        }
    }

    /**
     * The CoroutineDispatcher context key is marked experimental, which requires this opt-in.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun preInitializeWebView() {
        if (userAgent != null) return
        // Runs on asyncScope's dispatcher, or on Default if the scope has none.
        withContext(asyncScope.coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(activity)
            } catch (e: Exception) {
                // On failure userAgent stays null, so the next initialize tries again.
                Firebase.crashlytics.safeFatalError(e)
            }
        }
    }

    /**
     * The checks run in a fixed order, and the first match decides the result. Because the
     * blocked-network check comes before the null-placement check, a blocked alternative is never
     * shown, even when the placement ad is missing, in which case null is returned.
     */
    fun chooseAdToBeDisplayed(
        placementId: String,
        placementAdType: AdType,
        placementAd: IWildFullScreenAd?,
        alternativeAd: IWildFullScreenAd?,
    ): Pair<IWildFullScreenAd?, SwapState> {
        // This throws ConfigNotReady if initialize has not stored a config.
        val adSwapConfig = adSwapConfig(placementId, placementAdType)

        if (!adSwapConfig.enabled) {
            return Pair(placementAd, SwapState.SWAP_DISABLED_FOR_PLACEMENT)
        }
        if (alternativeAd == null) {
            return Pair(placementAd, SwapState.ALTERNATIVE_AD_TYPE_NOT_READY)
        }
        val blockedAdNets = adSwapConfig.blockedAdNetworks()
        if (alternativeAd.adInfo?.adNetwork in blockedAdNets) {
            return Pair(placementAd, SwapState.AD_NET_BLACKLISTED)
        }
        if (placementAd == null) {
            return Pair(alternativeAd, SwapState.PLACEMENT_AD_TYPE_NOT_READY)
        }
        // Both ads exist here, and their revenues decide whether the alternative replaces the
        // placement ad.
        if (meetsRevenueThresholdValue(adSwapConfig, placementAd.revenue, alternativeAd.revenue)) {
            return Pair(alternativeAd, SwapState.SWAP_THRESHOLD_MET)
        } else {
            return Pair(placementAd, SwapState.SWAP_THRESHOLD_NOT_MET)
        }
    }

    /**
     * A per-placement swap config takes priority over the global one for that ad type. Any type
     * other than INTERSTITIAL or REWARDED gets a default AdSwapConfig.
     */
    private fun adSwapConfig(placementId: String, adType: AdType): AdSwapConfig {
        val mediationAdsConfig = this.adsConfig ?: throw AdError.ConfigNotReady()
        return when (adType) {
            AdType.INTERSTITIAL -> {
                mediationAdsConfig.interstitialPlacementConfigs?.get(placementId)?.adTypeSwapConfig
                    ?: mediationAdsConfig.globalInterstitialPlacementConfig.adTypeSwapConfigWithFallback()
            }

            AdType.REWARDED -> {
                mediationAdsConfig.rewardedPlacementConfigs?.get(placementId)?.adTypeSwapConfig
                    ?: mediationAdsConfig.globalRewardedPlacementConfig.adTypeSwapConfigWithFallback()
            }

            else -> AdSwapConfig()
        }
    }

    private fun meetsRevenueThresholdValue(
        adSwapConfig: AdSwapConfig,
        placementAdRevenue: Double,
        alternativeAdRevenue: Double
    ): Boolean {
        // Example: placement revenue 1.0, fixed 0.2 and percentage 0.1 give floor 1.2 and percent
        // 1.1. An alternative of 1.15 passes PERCENTAGE but fails FIXED and PERCENTAGE_AND_FIXED.
        val floor = placementAdRevenue + adSwapConfig.fixedThresholdValueWithFallback()
        val percent = placementAdRevenue * (1 + adSwapConfig.percentageThresholdValueWithFallback())
        // The comparisons are strict, so an alternative exactly at a threshold is never swapped
        // in.
        return when (adSwapConfig.thresholdType) {
            SwapThresholdType.PERCENTAGE -> alternativeAdRevenue > percent
            SwapThresholdType.FIXED -> alternativeAdRevenue > floor
            SwapThresholdType.PERCENTAGE_AND_FIXED -> alternativeAdRevenue > percent && alternativeAdRevenue > floor
        }
    }
}
