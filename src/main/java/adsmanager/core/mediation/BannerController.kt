/*
 * Keeps one mediation banner loaded, placed and reported to analytics for a single activity.
 * Construction sets this controller as the ad's listener and starts caching when the placement is
 * enabled. It also registers for configuration-change broadcasts and activity lifecycle callbacks,
 * and cleanup undoes these and sets the stop flag. Caching runs as a coroutine on the given scope,
 * with isCaching allowing one loop at a time, and backs off exponentially while the memory monitor
 * reports the banner limit reached. Load outcomes come back through the listener methods, which
 * report analytics and then call checkMemoryLimit, which may tear the banner down and restart
 * caching; every view change is posted to the UI thread.
 */
package adsmanager.core.mediation

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.BannerAutoPosition
import adsmanager.core.BannerPosition
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.isEnabled
import adsmanager.core.utils.BannerPositioner
import adsmanager.core.utils.IMemoryMonitor

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerController internal constructor(
    private val ad: IWildBannerAd,
    private val analytics: IAnalyticsReporter,
    private val adsConfig: WildAdsConfig,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val mediationId: MediationId,
    private val bannerPreferredPosition: BannerAutoPosition?,
    private var adImpressionCallback: ((WildAdInfo) -> Unit)? = null,
    val scope: CoroutineScope
) : BroadcastReceiver(), IWildBannerAdListener, Application.ActivityLifecycleCallbacks {

    /**
     * Time in ms of the previous display, used to report the gap between impressions; null until
     * the first display of the current opportunity.
     */
    private var lastImpressionTimestamp: Long? = null
    /**
     * Count of consecutive memory-limit skips that sets the backoff delay; reset to 0 once a load
     * is issued.
     */
    internal var retryCount = 0

    val adType = AdType.BANNER

    /**
     * Starts from the constructor argument, else the global automatic position; showBanner
     * replaces it and configureBannerLayout reads it.
     */
    private var position = bannerPreferredPosition
        ?: adsConfig.globalBannerPlacementConfig.automaticPosition

    /**
     * Set only by cleanup and cleared by destroyBanner; each check in the caching loop ends the
     * loop once it is true.
     */
    private val isStopped = AtomicBoolean(false)
    /**
     * True while a caching loop runs, so a second startCacheWithBackoff call returns at once
     * instead of running a parallel loop.
     */
    internal val isCaching = AtomicBoolean(false)

    /**
     * Delay is baseDelayMs * 2^retryCount capped at maxDelayMs, so retries 1 to 4 wait 2000, 4000,
     * 8000 and 16000 ms and every later retry waits 32000 ms.
     */
    private val baseDelayMs = 1000L
    private val maxDelayMs = 32000L

    /**
     * Whether the view should be attached once a load is issued; set by automatic display and
     * showBanner, cleared by hideBanner and destroyBanner.
     */
    private var isBannerVisible = AtomicBoolean(false)
    /**
     * Analytics session passed to every report from this controller; created once per controller
     * here.
     */
    private var opportunity: BannerViewOpportunity = createBannerViewOpportunity()

    /**
     * Clearing the timestamp makes the first display of a new opportunity report no gap.
     */
    private fun createBannerViewOpportunity(): BannerViewOpportunity {
        this.lastImpressionTimestamp = null
        return BannerViewOpportunity(adsConfig.globalBannerPlacementConfig.placementId)
    }

    /**
     * The opportunity start is reported before the listener is set, so no callback can report
     * against an unstarted opportunity.
     */
    init {
        analytics.bannerViewOpportunityStart(this.opportunity)
        ad.setListener(this)
        // Automatic display only marks the banner visible; the view is attached when the caching
        // loop calls updateLayout.
        if (adsConfig.globalBannerPlacementConfig.enableAutomaticDisplay) {
            this.isBannerVisible.set(true)
        }
        if (adsConfig.globalBannerPlacementConfig.isEnabled) {
            startCacheWithBackoff()
        }
        activity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Attaches the view right away through updateLayout, whether or not a load has finished.
     */
    fun showBanner(position: BannerAutoPosition) {
        this.position = position
        isBannerVisible.set(true)
        updateLayout()
    }

    /**
     * Detaches the view and pauses auto refresh but keeps the ad object, so a later showBanner can
     * attach the same view again.
     */
    fun hideBanner() {
        isBannerVisible.set(false)
        // Check if auto refresh is active before trying to pause it
        if (ad.isAutoRefreshActive()) {
            ad.stopAutoRefresh()
            analytics.bannerPauseAutoRefresh(this.opportunity)
        }

        // View hierarchy changes must run on the UI thread, so removal is posted there.
        activity.runOnUiThread {
            val view = ad.getView()
            if (view.parent is ViewGroup) {
                (view.parent as ViewGroup).removeView(view)
            }
        }
    }

    /**
     * Unlike cleanup, this keeps the listener and registrations and starts a fresh caching loop on
     * the same ad object after destroying it.
     */
    fun destroyBanner() {
        isBannerVisible.set(false)
        isStopped.set(false) // Reset stop flag so it can cache again

        activity.runOnUiThread {
            val view = ad.getView()
            if (view.parent is ViewGroup) {
                (view.parent as ViewGroup).removeView(view)
            }
        }

        // Check if auto refresh is active before trying to pause it
        if (ad.isAutoRefreshActive()) {
            ad.stopAutoRefresh()
            analytics.bannerPauseAutoRefresh(this.opportunity)
        }

        // The ad is destroyed before caching restarts, and the loop then calls load on this same
        // object.
        ad.destroy()
        if (adsConfig.globalBannerPlacementConfig.isEnabled) {
            startCacheWithBackoff()
        }
    }

    private fun startCacheWithBackoff() {
        // Use coroutine to handle backoff properly
        scope.launch {
            // Early exit if destroyed
            if (isStopped.get()) {
                return@launch
            }

            // Prevent multiple concurrent caching operations
            if (!isCaching.compareAndSet(false, true)) {
                return@launch
            }

            try {
                // Check again to prevent race condition
                if (isStopped.get()) {
                    return@launch
                }
                // Exponential backoff
                if (retryCount > 0) {
                    // A carried-over retry count delays the first attempt too; with retryCount 2
                    // the wait is 4000 ms.
                    val delayTime = minOf(baseDelayMs * 2.0.pow(retryCount.toDouble()).toLong(), maxDelayMs)
                    delay(delayTime)
                }

                while (true) {
                    // Check if we should continue caching
                    if (isStopped.get()) {
                        break
                    }

                    // Load only while the memory monitor reports the banner limit not reached;
                    // otherwise skip and retry later.
                    if (!memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
                        // The outcome of this load is handled in onAdLoaded and onAdLoadFailed.
                        ad.load()
                        if (isBannerVisible.get()) {
                            updateLayout()
                        }
                        retryCount = 0 // Reset retry count on successful caching
                        break
                    } else {
                        // The count reported is the number of skips before this one.
                        analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount)
                        retryCount++

                        // Check if we should continue
                        if (isStopped.get()) {
                            break
                        }

                        // Exponential backoff for next retry
                        if (retryCount > 0) {
                            // After the first skip retryCount is 1, so the wait is 2000 ms, then
                            // doubles per skip up to 32000 ms.
                            val backoffDelay = minOf(baseDelayMs * 2.0.pow(retryCount.toDouble()).toLong(), maxDelayMs)
                            delay(backoffDelay)
                        }
                    }
                }
            } finally {
                // Runs also when the coroutine is cancelled during a delay, so a later call can
                // still start a new loop.
                isCaching.set(false)
            }
        }
    }

    /**
     * Called after every load result; when the limit is reached while auto refresh runs, the view
     * is detached, the ad destroyed and caching restarted, which then skips and backs off until
     * memory allows a load.
     */
    private fun checkMemoryLimit() {
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType) && ad.isAutoRefreshActive()) {
            val view = ad.getView()
            if (view.parent is ViewGroup) {
                (view.parent as ViewGroup).removeView(view)
            }
            ad.destroy()
            analytics.bannerPauseAutoRefresh(this.opportunity)
            startCacheWithBackoff()
        }
    }

    /**
     * Attaches the view to the activity content only when it has no parent; an attached view just
     * gets its layout reapplied.
     */
    fun updateLayout() {
        activity.runOnUiThread {
            val adView = ad.getView()

            // A high elevation draws the banner above sibling content of lower elevation;
            // descendant focus is blocked so the banner never takes focus from the app.
            adView.elevation = 1000f
            adView.apply {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                setWillNotDraw(false)
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            configureBannerLayout(adView)

            if (adView.parent == null) {
                activity.addContentView(adView, adView.layoutParams)
            }
        }
    }

    /**
     * Transforms are reset first so a rotation from an earlier side placement does not carry over
     * when the banner moves to top or bottom.
     */
    private fun configureBannerLayout(banner: ViewGroup) {
        banner.apply {
            rotation = 0f
            translationX = 0f
            translationY = 0f
        }

        // Size is 320 x 50 dp in pixels; at density 2.0 this is 640 x 100 px.
        val width = (320 * activity.resources.displayMetrics.density).toInt()
        val height = (50 * activity.resources.displayMetrics.density).toInt()

        val layoutParams = FrameLayout.LayoutParams(width, height)
        val bannerPosition = BannerPositioner.getBannerPosition(activity, position)

        when (bannerPosition) {
            BannerPosition.TOP -> layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            BannerPosition.BOTTOM -> layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // Rotation turns about the view center, so the 640 x 100 px box at density 2 would
            // stand 270 px in from the edge; a negative margin of (640 - 100) / 2 = 270 px pulls
            // it flush.
            BannerPosition.LEFT -> {
                layoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                banner.rotation = -90f
                layoutParams.leftMargin = -((width - height) / 2)
            }
            BannerPosition.RIGHT -> {
                layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                banner.rotation = 90f
                layoutParams.rightMargin = -((width - height) / 2)
            }
        }

        banner.layoutParams = layoutParams
    }

    /**
     * The stop flag is set last; a loop already waiting in a delay sees it at its next check and
     * exits.
     */
    fun cleanup() {
        ad.removeListener()
        ad.destroy()
        activity.application.unregisterActivityLifecycleCallbacks(this)
        activity.unregisterReceiver(this)
        isStopped.set(true) // Stop all retry attempts
    }

    /**
     * Runs on configuration-change broadcasts; a detached banner is skipped because updateLayout
     * lays it out when it is attached.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val adView = ad.getView()

        if (adView.parent == null) {
            return
        }

        // Every orientation is re-laid out, so a side banner placed in landscape follows the
        // display back to portrait.
        configureBannerLayout(adView)
        adView.requestLayout()
    }

    /**
     * Success is reported before the memory check, which may destroy the freshly loaded ad.
     */
    override fun onAdLoaded(adInfo: WildAdInfo) {
        analytics.bannerCacheSuccess(this.opportunity, adInfo)
        checkMemoryLimit()
    }

    override fun onAdLoadFailed(error: AdError) {
        analytics.bannerCacheFail(this.opportunity, error)
        checkMemoryLimit()
    }

    override fun onAdDisplayed(adInfo: WildAdInfo) {
        // Reports ms since the previous display, e.g. displays at 10000 and 40000 give 30000; the
        // first display of an opportunity reports null.
        analytics.bannerViewStart(this.opportunity, adInfo, lastImpressionTimestamp?.let { lastImpressionTimestamp -> System.currentTimeMillis() - lastImpressionTimestamp })
        lastImpressionTimestamp = System.currentTimeMillis()
        adImpressionCallback?.invoke(adInfo)
    }

    override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
        analytics.bannerViewFail(this.opportunity, error, adInfo)
    }

    override fun onAdClicked(adInfo: WildAdInfo) {
        analytics.bannerViewClick(this.opportunity, adInfo)
    }

    // Activity Lifecycle Callbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * Every lifecycle callback here is empty, so the registration in init adds no behavior of its
     * own.
     */
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}
