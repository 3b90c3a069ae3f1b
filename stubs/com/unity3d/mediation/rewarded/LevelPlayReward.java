// Stand-in for LevelPlay's com.unity3d.mediation.rewarded.LevelPlayReward: handed to onAdRewarded;
// no member of it is called.
package com.unity3d.mediation.rewarded;

public final class LevelPlayReward {
    LevelPlayReward() {}
}
