// Stand-in for LevelPlay's com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener: the
// callbacks of LevelPlayFullScreenAd.Listener and onAdRewarded.
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullScreenAd;

public interface LevelPlayRewardedAdListener extends LevelPlayFullScreenAd.Listener {
    void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo);
}
