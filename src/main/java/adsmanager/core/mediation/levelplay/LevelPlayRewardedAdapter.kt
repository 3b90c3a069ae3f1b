/*
 * Adapts a LevelPlay rewarded ad to the shared full-screen adapter as a REWARDED ad, passing load,
 * readiness and show calls straight to the wrapped ad.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.AdType

import android.app.Activity

import com.unity3d.mediation.rewarded.LevelPlayRewardedAd

internal class LevelPlayRewardedAdapter(
    override val adUnitId: String,
    val ad: LevelPlayRewardedAd,
    val activity: Activity,
) : LevelPlayFullScreenAdAdapter(adUnitId, AdType.REWARDED) {

    init {
        // The adapter registers itself here so that the base class receives this ad's callbacks.
        ad.setListener(this)
    }

    override fun loadInternal() {
        ad.loadAd()
    }

    override val isReady: Boolean get() = ad.isAdReady()

    override fun showInternal(placementId: String) {
        ad.showAd(activity, placementId)
    }
}
