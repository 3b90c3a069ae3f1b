// Stand-in for LevelPlay's com.unity3d.mediation.rewarded.LevelPlayRewardedAd (called members
// only): loadAd ends in onAdLoaded or onAdLoadFailed, isAdReady follows, showAd ends in
// onAdDisplayed, onAdRewarded then onAdClosed (or onAdDisplayFailed); answers come on the main
// thread. See adstandin.FullScreenUnit.
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

import adstandin.Demand;
import adstandin.FullScreenUnit;

public final class LevelPlayRewardedAd extends FullScreenUnit<LevelPlayAdInfo> {
    private final String adUnitId;
    private volatile LevelPlayRewardedAdListener listener;

    public LevelPlayRewardedAd(String adUnitId) {
        super("ironSource");
        this.adUnitId = adUnitId;
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        requestAd();
    }

    public boolean isAdReady() {
        return hasAd();
    }

    public void showAd(Activity activity, String placementName) {
        present(activity, placementName);
    }

    @Override
    protected boolean sdkInitialized() {
        return LevelPlay.isInitialized();
    }

    @Override
    protected LevelPlayAdInfo info(Demand.Bid bid, String placement) {
        return new LevelPlayAdInfo(adUnitId, "REWARDED", bid);
    }

    @Override
    protected void loaded(LevelPlayAdInfo ad) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdLoaded(ad);
    }

    @Override
    protected void loadFailed(String message) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdLoadFailed(new LevelPlayAdError(message));
    }

    @Override
    protected void displayed(LevelPlayAdInfo ad) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdDisplayed(ad);
    }

    @Override
    protected void displayFailed(LevelPlayAdInfo ad, String message) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdDisplayFailed(new LevelPlayAdError(message), ad);
    }

    @Override
    protected void rewarded(LevelPlayAdInfo ad) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdRewarded(new LevelPlayReward(), ad);
    }

    @Override
    protected void closed(LevelPlayAdInfo ad) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdClosed(ad);
    }
}
