/*
 * Wraps an AppLovin MAX banner view behind the app's banner interface. It builds the view, passes
 * load and refresh calls to it, and relays its callbacks to one optional listener, tagging each
 * callback with banner ad info. The view is rebuilt on destroy, so getView should be called again
 * after destroy instead of reusing the old view.
 */
package adsmanager.core.mediation.max

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

import java.util.concurrent.atomic.AtomicBoolean

class MaxBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity,
) : IWildBannerAd, MaxAdViewAdListener {

    private var listener: IWildBannerAdListener? = null
    /**
     * Created eagerly, so a view exists from construction onward; destroy swaps in a fresh
     * instance.
     */
    private var bannerAd: MaxAdView = createBannerAd()
    /**
     * Mirrors whether startAutoRefresh or stopAutoRefresh was called last, because the view itself
     * is not asked for its refresh state.
     */
    private val autoRefreshActive = AtomicBoolean(false)

    private fun createBannerAd(): MaxAdView {
        val ad = MaxAdView(adUnitId, activity)
        val isTablet = AppLovinSdkUtils.isTablet(activity)
        // Tablets get a 90dp banner and other devices 50dp, converted to pixels; the width fills
        // the parent.
        val heightPx = AppLovinSdkUtils.dpToPx(activity, if (isTablet) 90 else 50)
        ad.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        ad.setBackgroundColor(Color.TRANSPARENT)
        ad.setListener(this)
        return ad
    }

    // Listener Management
    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    // Banner-Specific Methods
    override fun getView(): ViewGroup = bannerAd

    /**
     * The refresh flag is reset because the replacement view has not had startAutoRefresh called
     * on it. The listener is kept, so the new view reports through it.
     */
    override fun destroy() {
        bannerAd.destroy()
        autoRefreshActive.set(false)
        bannerAd = createBannerAd()
    }

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        bannerAd.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        bannerAd.stopAutoRefresh()
    }

    override fun load() {
        bannerAd.loadAd()
    }

    override fun isAutoRefreshActive(): Boolean = autoRefreshActive.get()

    // MaxAdViewAdListener Implementation
    override fun onAdLoaded(ad: MaxAd) {
        listener?.onAdLoaded(ad.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        listener?.onAdLoadFailed(AdError.FailedToLoad(error.message))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        listener?.onAdDisplayed(ad.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        listener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.message),
            ad.getWildAdInfo(AdType.BANNER),
        )
    }

    /**
     * Hide, expand and collapse events are dropped and never reach the listener.
     */
    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked(ad.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdExpanded(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}
}
