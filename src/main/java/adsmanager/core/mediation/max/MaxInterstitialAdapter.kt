/*
 * Adapts a MAX interstitial ad to the shared full-screen base as an INTERSTITIAL ad, passing load,
 * readiness and show calls to the wrapped ad.
 */
package adsmanager.core.mediation.max

import adsmanager.core.AdType

import android.app.Activity

import com.applovin.mediation.ads.MaxInterstitialAd

class MaxInterstitialAdapter(
    override val adUnitId: String,
    val ad: MaxInterstitialAd,
    val activity: Activity,
) : MaxFullScreenAdAdapter(adUnitId, AdType.INTERSTITIAL) {

    init {
        // The adapter registers itself so that the base class's MAX callbacks receive this ad's
        // events.
        ad.setListener(this)
    }

    override fun loadInternal() {
        ad.loadAd()
    }

    override val isReady: Boolean get() = ad.isReady

    override fun showInternal(placementId: String) {
        ad.showAd(placementId, activity)
    }
}
