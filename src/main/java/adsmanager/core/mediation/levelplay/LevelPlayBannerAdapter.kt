/*
 * Owns one LevelPlay banner view at a time and registers itself as that view's listener. Each
 * callback is converted to the app's own info and error types and forwarded to the current
 * listener. The auto-refresh state is tracked locally rather than read from the view. Destroying
 * the banner immediately builds a fresh, unloaded view, so the adapter stays usable afterwards.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener

import android.app.Activity
import android.view.ViewGroup

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps LevelPlayBannerAdView into [IWildBannerAd].
 *
 * Implements [LevelPlayBannerAdViewListener] directly and delegates callbacks
 * to [IWildBannerAdListener] with [AdError] mapping and [LevelPlayAdInfo] to WildAdInfo
 * conversion.
 */
class LevelPlayBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity
) : IWildBannerAd, LevelPlayBannerAdViewListener {

    /**
     * Null until setListener is called and again after removeListener. Callbacks that arrive while
     * it is null are dropped.
     */
    private var listener: IWildBannerAdListener? = null
    /**
     * Set by startAutoRefresh and stopAutoRefresh and cleared by destroy. It is never read back
     * from the view.
     */
    private val autoRefreshActive = AtomicBoolean(false)
    /**
     * A var because destroy swaps in a new view.
     */
    private var bannerAd: LevelPlayBannerAdView = createBannerAd()

    private fun createBannerAd(): LevelPlayBannerAdView {
        val config = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(LevelPlayAdSize.BANNER)
            .build()
        // Every view built here, including replacements made by destroy, reports back through this
        // same adapter's callbacks.
        return LevelPlayBannerAdView(activity, adUnitId, config).apply {
            setBannerListener(this@LevelPlayBannerAdapter)
        }
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    /**
     * After destroy this returns the new view, so a view fetched earlier no longer belongs to the
     * adapter.
     */
    override fun getView(): ViewGroup =
        bannerAd

    override fun destroy() {
        // The old view is destroyed first, then the flag is cleared, then a replacement is
        // created. A following load therefore works on the new view.
        bannerAd.destroy()
        autoRefreshActive.set(false)
        bannerAd = createBannerAd()
    }

    override fun load() {
        bannerAd.loadAd()
    }

    override fun isAutoRefreshActive(): Boolean =
        autoRefreshActive.get()

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        @Suppress("DEPRECATION")
        bannerAd.resumeAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        @Suppress("DEPRECATION")
        bannerAd.pauseAutoRefresh()
    }

    // LevelPlayBannerAdViewListener callbacks

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        listener?.onAdLoaded(adInfo.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Only the error message is carried over. Any other fields of the LevelPlay error are not
        // passed on.
        listener?.onAdLoadFailed(AdError.FailedToLoad(error.errorMessage))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        listener?.onAdDisplayed(adInfo.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        // Display failures map to AdPresentationFailed, not FailedToLoad, and still carry the ad
        // info.
        listener?.onAdDisplayFailed(AdError.AdPresentationFailed(error.errorMessage), adInfo.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(adInfo.getWildAdInfo(AdType.BANNER))
    }

}
