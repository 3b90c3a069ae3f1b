// Stand-in for LevelPlay's com.unity3d.mediation.interstitial.LevelPlayInterstitialAd (called
// members only): loadAd ends in onAdLoaded or onAdLoadFailed, isAdReady follows, showAd ends in
// onAdDisplayed then onAdClosed (or onAdDisplayFailed). See LevelPlayFullScreenAd.
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayFullScreenAd;

public final class LevelPlayInterstitialAd extends LevelPlayFullScreenAd<LevelPlayInterstitialAdListener> {
    public LevelPlayInterstitialAd(String adUnitId) {
        super(adUnitId, "INTERSTITIAL");
    }
}
