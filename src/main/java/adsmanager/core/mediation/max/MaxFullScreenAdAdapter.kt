/*
 * Base class for MAX interstitial and rewarded adapters. It turns the SDK's callback-based load
 * into a suspending call and fans display callbacks out to two listeners. The global listener
 * stays until it is removed. The per-show listener lives only from show until the display fails or
 * the ad is hidden. Subclasses supply the SDK-specific load, show and readiness calls and must
 * register this object as the ad's listener.
 */
package adsmanager.core.mediation.max

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

abstract class MaxFullScreenAdAdapter(
    override val adUnitId: String,
    override val adType: AdType,
) : IWildFullScreenAd, MaxAdListener, MaxRewardedAdListener {

    /**
     * Set only when a load succeeds and never cleared by a later failed load, so it can still hold
     * the previous ad's info.
     */
    private var loadedAdInfo: WildAdInfo? = null

    override val adInfo: WildAdInfo?
        get() = loadedAdInfo

    /**
     * Reads 0.0 until a load has succeeded.
     */
    override val revenue: Double get() = adInfo?.revenue ?: 0.0

    override var isBeingShown: Boolean = false

    /**
     * Holds the suspended caller of load. It is set just before loading starts and cleared by
     * whichever load callback fires first.
     */
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    var showListener: IWildFullScreenAdListener? = null
    var globalListener: IWildFullScreenAdListener? = null

    // Listener Management
    override fun setListener(listener: IWildFullScreenAdListener) {
        this.globalListener = listener
    }

    override fun removeListener() {
        this.globalListener = null
    }

    // Loading & Showing
    override suspend fun load(): AdResult<WildAdInfo> =
        suspendCoroutine { continuation ->
            loadContinuation = continuation
            // The continuation is stored before loadInternal runs, so a load callback that fires
            // at once still finds it.
            loadInternal()
        }

    override fun show(
        listener: IWildFullScreenAdListener,
        placementId: String,
    ) {
        showListener = listener
        showInternal(placementId)
    }

    // Abstract Methods
    abstract fun loadInternal()

    abstract fun showInternal(placementId: String)

    abstract override val isReady: Boolean

    // MaxAdListener Implementation
    override fun onAdLoaded(ad: MaxAd) {
        val adInfo = ad.getWildAdInfo(adType)
        this.loadedAdInfo = adInfo
        loadContinuation?.resume(AdResult.success(adInfo))
        // Clearing it makes a second load callback a no-op; resuming the same continuation twice
        // would throw.
        loadContinuation = null
    }

    override fun onAdLoadFailed(
        adUnitId: String,
        error: MaxError,
    ) {
        val error = AdError.FailedToLoad(error.message)
        loadContinuation?.resume(AdResult.failure(error))
        loadContinuation = null
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // The flag is set before the listeners are notified, so they already see the ad as
        // showing.
        isBeingShown = true
        val adInfo = ad.getWildAdInfo(adType)
        globalListener?.onAdDisplayed(adInfo)
        showListener?.onAdDisplayed(adInfo)
    }

    override fun onAdDisplayFailed(
        ad: MaxAd,
        error: MaxError,
    ) {
        isBeingShown = false
        val adInfo = ad.getWildAdInfo(adType)
        val error = AdError.AdPresentationFailed(error.message)
        globalListener?.onAdDisplayFailed(error, adInfo)
        showListener?.onAdDisplayFailed(error, adInfo)
        // A failed show ends this show's listener; later callbacks reach only the global listener.
        showListener = null
    }

    override fun onAdHidden(ad: MaxAd) {
        isBeingShown = false
        val adInfo = ad.getWildAdInfo(adType)
        globalListener?.onAdClosed(adInfo)
        showListener?.onAdClosed(adInfo)
        // The ad is hidden, so the per-show listener is released; the global listener is still
        // notified first.
        showListener = null
    }

    override fun onAdClicked(ad: MaxAd) {
        val adInfo = ad.getWildAdInfo(adType)
        globalListener?.onAdClicked(adInfo)
        showListener?.onAdClicked(adInfo)
    }

    // MaxRewardedAdListener Implementation
    override fun onUserRewarded(
        ad: MaxAd,
        reward: MaxReward,
    ) = Unit
}
