// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxInterstitialAd (called members only):
// loadAd ends in onAdLoaded or onAdLoadFailed, isReady follows, showAd ends in onAdDisplayed then
// onAdHidden (or onAdDisplayFailed). See MaxFullscreenAd and adstandin.FullScreenUnit.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public final class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL, activity);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
