// Stand-in for LevelPlay's com.unity3d.mediation.rewarded.LevelPlayRewardedAd (called members
// only): like LevelPlayInterstitialAd, and a shown ad calls onAdRewarded before onAdClosed. See
// LevelPlayFullScreenAd.
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullScreenAd;

public final class LevelPlayRewardedAd extends LevelPlayFullScreenAd<LevelPlayRewardedAdListener> {
    public LevelPlayRewardedAd(String adUnitId) {
        super(adUnitId, "REWARDED");
    }

    @Override
    protected void rewarded(LevelPlayAdInfo ad) {
        LevelPlayRewardedAdListener l = listener;
        if (l != null) l.onAdRewarded(new LevelPlayReward(), ad);
    }
}
