// Stand-in for LevelPlay's com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener: the
// callbacks of LevelPlayFullScreenAd.Listener.
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayFullScreenAd;

public interface LevelPlayInterstitialAdListener extends LevelPlayFullScreenAd.Listener {
}
