// Stand-in only (package-private, not an AppLovin MAX class): what MaxInterstitialAd and
// MaxRewardedAd share. Answers go to the listener on the main thread; a shown ad pays its revenue
// to the revenue listener.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import adstandin.Demand;
import adstandin.FullScreenUnit;

abstract class MaxFullscreenAd extends FullScreenUnit<MaxAd> {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Activity activity;
    volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Activity activity) {
        super("AppLovin");
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = activity;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        requestAd();
    }

    public boolean isReady() {
        return hasAd();
    }

    /**
     * No ad screen opens: onAdDisplayed and the revenue call come at once, and onAdHidden follows
     * in a later posted task without any user action, where MAX keeps its ad screen up until the
     * user closes it.
     */
    public void showAd(String placement, Activity activity) {
        present(activity, placement);
    }

    @Override
    protected boolean sdkInitialized() {
        return AppLovinSdk.getInstance(activity).isInitialized();
    }

    @Override
    protected MaxAd info(Demand.Bid bid, String placement) {
        return new MaxAd(format, adUnitId, bid, placement);
    }

    @Override
    protected void loaded(MaxAd ad) {
        MaxAdListener l = listener;
        if (l != null) l.onAdLoaded(ad);
    }

    @Override
    protected void loadFailed(String message) {
        MaxAdListener l = listener;
        if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(message));
    }

    @Override
    protected void displayed(MaxAd ad) {
        MaxAdListener l = listener;
        if (l != null) l.onAdDisplayed(ad);
        MaxAdRevenueListener r = revenueListener;
        if (r != null) r.onAdRevenuePaid(ad);
    }

    @Override
    protected void displayFailed(MaxAd ad, String message) {
        MaxAdListener l = listener;
        if (l != null) l.onAdDisplayFailed(ad, new MaxError(message));
    }

    @Override
    protected void closed(MaxAd ad) {
        MaxAdListener l = listener;
        if (l != null) l.onAdHidden(ad);
    }
}
