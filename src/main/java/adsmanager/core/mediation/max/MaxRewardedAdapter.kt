package adsmanager.core.mediation.max

import adsmanager.core.AdType

import android.app.Activity

import com.applovin.mediation.ads.MaxRewardedAd

/**
 * Adapter for Max Rewarded Ads.
 * Encapsulates the MaxRewardedAd instance and provides a unified interface.
 *
 * @property ad The Max SDK rewarded ad instance.
 * @property activity The activity context for showing the ad.
 */
class MaxRewardedAdapter(
    override val adUnitId: String,
    val ad: MaxRewardedAd,
    val activity: Activity
) : MaxFullScreenAdAdapter(adUnitId, AdType.REWARDED) {

    /**
     * Registered at construction so this adapter receives the ad's callbacks before any load.
     */
    init {
        ad.setListener(this)
        // Revenue events are ignored
        ad.setRevenueListener { }
    }

    override fun loadInternal() {
        ad.loadAd()
    }

    override val isReady: Boolean get() {
        // Both must hold; a null adInfo means not ready even when the SDK reports ready.
        return ad.isReady && adInfo != null
    }

    override fun showInternal(placementId: String) {
        ad.showAd(placementId, activity)
    }
}
