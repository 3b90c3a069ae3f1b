// Stand-in only (not a LevelPlay class): what LevelPlayInterstitialAd and LevelPlayRewardedAd, and
// their listeners, share. loadAd ends in onAdLoaded or onAdLoadFailed, isAdReady follows, showAd
// ends in onAdDisplayed then onAdClosed (or onAdDisplayFailed); answers come on the main thread.
// See adstandin.FullScreenUnit.
package com.unity3d.mediation;

import android.app.Activity;

import adstandin.Demand;
import adstandin.FullScreenUnit;

public abstract class LevelPlayFullScreenAd<L extends LevelPlayFullScreenAd.Listener> extends FullScreenUnit<LevelPlayAdInfo> {
    /** The callbacks both LevelPlay full-screen listeners declare. */
    public interface Listener {
        void onAdLoaded(LevelPlayAdInfo adInfo);

        void onAdLoadFailed(LevelPlayAdError error);

        void onAdDisplayed(LevelPlayAdInfo adInfo);

        void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo);

        /**
         * No override in this class passes on a click or an ad-info change, so onAdClicked and
         * onAdInfoChanged never reach the listener from here, unlike LevelPlay, which calls them
         * when the ad is clicked and when a loaded ad's info changes.
         */
        void onAdClicked(LevelPlayAdInfo adInfo);

        void onAdClosed(LevelPlayAdInfo adInfo);

        void onAdInfoChanged(LevelPlayAdInfo adInfo);
    }

    private final String adUnitId;
    private final String adFormat;
    protected volatile L listener;

    protected LevelPlayFullScreenAd(String adUnitId, String adFormat) {
        super("ironSource");
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void setListener(L listener) {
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
        return new LevelPlayAdInfo(adUnitId, adFormat, bid);
    }

    @Override
    protected void loaded(LevelPlayAdInfo ad) {
        L l = listener;
        if (l != null) l.onAdLoaded(ad);
    }

    @Override
    protected void loadFailed(String message) {
        L l = listener;
        if (l != null) l.onAdLoadFailed(new LevelPlayAdError(message));
    }

    @Override
    protected void displayed(LevelPlayAdInfo ad) {
        L l = listener;
        if (l != null) l.onAdDisplayed(ad);
    }

    @Override
    protected void displayFailed(LevelPlayAdInfo ad, String message) {
        L l = listener;
        if (l != null) l.onAdDisplayFailed(new LevelPlayAdError(message), ad);
    }

    @Override
    protected void closed(LevelPlayAdInfo ad) {
        L l = listener;
        if (l != null) l.onAdClosed(ad);
    }
}
