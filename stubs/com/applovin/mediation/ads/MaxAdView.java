// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView (called members only): a real
// FrameLayout; loadAd ends in onAdLoaded or onAdLoadFailed, a loaded ad attached to a window calls
// onAdDisplayed once, startAutoRefresh reloads every 30 seconds until stopAutoRefresh. See
// adstandin.BannerFrame.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import adstandin.BannerFrame;
import adstandin.Demand;

public final class MaxAdView extends BannerFrame<MaxAd> {
    private final String adUnitId;
    private volatile MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity, "AppLovin");
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        requestAd();
    }

    public void startAutoRefresh() {
        setRefreshing(true);
    }

    public void stopAutoRefresh() {
        setRefreshing(false);
    }

    public void destroy() {
        release();
        listener = null;
    }

    @Override
    protected boolean sdkInitialized() {
        return AppLovinSdk.getInstance(getContext()).isInitialized();
    }

    @Override
    protected MaxAd info(Demand.Bid bid) {
        return new MaxAd(MaxAdFormat.BANNER, adUnitId, bid, null);
    }

    @Override
    protected void loaded(MaxAd ad) {
        MaxAdViewAdListener l = listener;
        if (l != null) l.onAdLoaded(ad);
    }

    @Override
    protected void loadFailed(String message) {
        MaxAdViewAdListener l = listener;
        if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(message));
    }

    @Override
    protected void displayed(MaxAd ad) {
        MaxAdViewAdListener l = listener;
        if (l != null) l.onAdDisplayed(ad);
    }
}
