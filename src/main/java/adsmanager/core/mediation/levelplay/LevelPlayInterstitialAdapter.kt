/*
 * Interstitial variant of the full-screen adapter: it wraps one LevelPlayInterstitialAd and
 * registers itself as that ad's listener on construction. Load, show and readiness then map
 * directly to the SDK object, and every show uses the activity passed in here.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.AdType

import android.app.Activity

import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd

internal class LevelPlayInterstitialAdapter(
    override val adUnitId: String,
    val ad: LevelPlayInterstitialAd,
    val activity: Activity
) : LevelPlayFullScreenAdAdapter(adUnitId, AdType.INTERSTITIAL) {
    init {
        ad.setListener(this)
    }

    override val isReady: Boolean
        get() = ad.isAdReady

    override fun loadInternal() {
        ad.loadAd()
    }

    override fun showInternal(placementId: String) {
        ad.showAd(activity, placementId)
    }
}
