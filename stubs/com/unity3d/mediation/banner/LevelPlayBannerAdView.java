// Stand-in for LevelPlay's com.unity3d.mediation.banner.LevelPlayBannerAdView and its Config
// (called members only): a real FrameLayout of the configured size; loadAd ends in onAdLoaded or
// onAdLoadFailed, a loaded ad attached to a window calls onAdDisplayed once, and while resumed
// auto-refresh loads a new ad every 30 seconds. See adstandin.BannerFrame.
package com.unity3d.mediation.banner;

import android.content.Context;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

import adstandin.BannerFrame;
import adstandin.Demand;

public final class LevelPlayBannerAdView extends BannerFrame<LevelPlayAdInfo> {
    private final String adUnitId;
    private volatile LevelPlayBannerAdViewListener listener;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context, "ironSource");
        this.adUnitId = adUnitId;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams(
                Math.round(config.widthDp * density), Math.round(config.heightDp * density)));
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        requestAd();
    }

    public void resumeAutoRefresh() {
        setRefreshing(true);
    }

    public void pauseAutoRefresh() {
        setRefreshing(false);
    }

    public void destroy() {
        release();
        listener = null;
    }

    @Override
    protected boolean sdkInitialized() {
        return LevelPlay.isInitialized();
    }

    @Override
    protected LevelPlayAdInfo info(Demand.Bid bid) {
        return new LevelPlayAdInfo(adUnitId, "BANNER", bid);
    }

    @Override
    protected void loaded(LevelPlayAdInfo ad) {
        LevelPlayBannerAdViewListener l = listener;
        if (l != null) l.onAdLoaded(ad);
    }

    @Override
    protected void loadFailed(String message) {
        LevelPlayBannerAdViewListener l = listener;
        if (l != null) l.onAdLoadFailed(new LevelPlayAdError(message));
    }

    /**
     * Only load, load failure and display reach the listener: no override here calls
     * onAdDisplayFailed or onAdClicked, which LevelPlay calls when a banner fails to show or is
     * clicked.
     */
    @Override
    protected void displayed(LevelPlayAdInfo ad) {
        LevelPlayBannerAdViewListener l = listener;
        if (l != null) l.onAdDisplayed(ad);
    }

    public static final class Config {
        final int widthDp;
        final int heightDp;

        private Config(LevelPlayAdSize size) {
            LevelPlayAdSize adSize = size != null ? size : LevelPlayAdSize.BANNER;
            widthDp = adSize.getWidth();
            heightDp = adSize.getHeight();
        }

        public static final class Builder {
            private LevelPlayAdSize adSize;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Config build() {
                return new Config(adSize);
            }
        }
    }
}
