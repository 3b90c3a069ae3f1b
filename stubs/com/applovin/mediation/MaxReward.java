// Stand-in for AppLovin MAX's com.applovin.mediation.MaxReward: handed to onUserRewarded; no member
// of it is called.
package com.applovin.mediation;

public final class MaxReward {
    public MaxReward() {}
}
