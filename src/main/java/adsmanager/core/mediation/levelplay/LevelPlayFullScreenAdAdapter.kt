/*
 * Bridges LevelPlay's interstitial and rewarded listener callbacks to the IWildFullScreenAd
 * interface, so subclasses only supply the SDK calls for loading, showing and readiness. load
 * suspends the caller and parks its continuation until onAdLoaded or onAdLoadFailed resumes it
 * with a result. Display, click and close events go to two listeners: a long-lived global one from
 * setListener and a per-show one from show. The per-show listener is dropped once that show ends
 * in a close or a display failure. adInfo keeps the latest info from a load or an info-change
 * callback and feeds revenue.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal abstract class LevelPlayFullScreenAdAdapter(
    override val adUnitId: String,
    override val adType: AdType
) : IWildFullScreenAd, LevelPlayRewardedAdListener, LevelPlayInterstitialAdListener {
    /**
     * Set only by onAdLoaded and onAdInfoChanged, so it stays null until the first successful load
     * and revenue reads 0.0 until then.
     */
    final override var adInfo: WildAdInfo? = null
        private set
    var globalListener: IWildFullScreenAdListener? = null
    var showListener: IWildFullScreenAdListener? = null
    /**
     * Holds one pending load; each load callback resumes it and then nulls it, so a repeated
     * callback finds nothing to resume (resuming a continuation twice throws
     * IllegalStateException).
     */
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    /**
     * True from onAdDisplayed until onAdClosed or onAdDisplayFailed sets it back to false.
     */
    override var isBeingShown: Boolean = false

    override val revenue: Double
        get() = adInfo?.revenue ?: 0.0

    abstract override val isReady: Boolean

    override fun setListener(listener: IWildFullScreenAdListener) {
        globalListener = listener
    }

    override fun removeListener() {
        globalListener = null
    }

    /**
     * The per-show listener is stored before showInternal, so callbacks for this show reach it.
     */
    override fun show(listener: IWildFullScreenAdListener, placementId: String) {
        showListener = listener
        this.showInternal(placementId)
    }

    // Resumed by onAdLoaded or onAdLoadFailed once the SDK reports the load result.
    override suspend fun load(): AdResult<WildAdInfo> =
        suspendCoroutine { cont ->
            loadContinuation = cont
            loadInternal()
        }

    abstract fun showInternal(placementId: String)
    abstract fun loadInternal()

    /**
     * Stores the converted info for revenue before handing the same object to the waiting load
     * caller.
     */
    override fun onAdLoaded(lpAdInfo: LevelPlayAdInfo) {
        val info = lpAdInfo.getWildAdInfo(adType)
        this.adInfo = info
        loadContinuation?.resume(AdResult.success(info))
        loadContinuation = null
    }

    /**
     * A failed load leaves any earlier adInfo in place; only the waiting caller gets the
     * FailedToLoad error.
     */
    override fun onAdLoadFailed(error: LevelPlayAdError) {
        loadContinuation?.resume(AdResult.failure(AdError.FailedToLoad(error.errorMessage)))
        loadContinuation = null
    }

    override fun onAdDisplayed(lpAdInfo: LevelPlayAdInfo) {
        isBeingShown = true
        globalListener?.onAdDisplayed(lpAdInfo.getWildAdInfo(adType))
        showListener?.onAdDisplayed(lpAdInfo.getWildAdInfo(adType))
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, lpAdInfo: LevelPlayAdInfo) {
        isBeingShown = false
        globalListener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.errorMessage), lpAdInfo.getWildAdInfo(adType)
        )
        showListener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.errorMessage), lpAdInfo.getWildAdInfo(adType)
        )
        // Clearing the per-show listener here and in onAdClosed keeps a finished show's listener
        // from receiving events of a later show.
        showListener = null
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {}

    override fun onAdClicked(lpAdInfo: LevelPlayAdInfo) {
        globalListener?.onAdClicked(lpAdInfo.getWildAdInfo(adType))
        showListener?.onAdClicked(lpAdInfo.getWildAdInfo(adType))
    }

    override fun onAdClosed(lpAdInfo: LevelPlayAdInfo) {
        isBeingShown = false
        globalListener?.onAdClosed(lpAdInfo.getWildAdInfo(adType))
        showListener?.onAdClosed(lpAdInfo.getWildAdInfo(adType))
        showListener = null
    }

    /**
     * Refreshes adInfo so revenue follows the SDK's updated value without touching any pending
     * load.
     */
    override fun onAdInfoChanged(lpAdInfo: LevelPlayAdInfo) {
        this.adInfo = lpAdInfo.getWildAdInfo(adType)
    }
}
