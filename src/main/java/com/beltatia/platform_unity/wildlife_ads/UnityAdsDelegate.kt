/*
 * Implements the ads manager's IAdsDelegate by forwarding each event to an optional Unity
 * callback, with AdType turned into 0, 1 or 2 by mapAdTypeToInt. A null callback is skipped
 * through ?., and any Exception a callback throws is logged and swallowed, so the SDK call returns
 * normally. evaluateDisplayAttempt is the only method with a result: null lets the ad show, and an
 * AdError blocks it.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.IAdsDelegate
import adsmanager.core.internal.AdReward
import adsmanager.core.mediation.AdImpressionData

import android.util.Log

/**
 * Unity AdsDelegate implementation that bridges core Android SDK callbacks to Unity
 */
class UnityAdsDelegate(
    private val adLoadedCallback: IAdsDelegateCallbacks.AdLoadedCallback?,
    private val adHiddenCallback: IAdsDelegateCallbacks.AdHiddenCallback?,
    private val adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
    private val evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?
) : IAdsDelegate {
    companion object {
        private const val TAG = "UnityAdsDelegate"

        /**
         * The when has no else branch, so it must list every AdType constant; adding a constant
         * stops this from compiling until it is given a number here.
         */
        private fun mapAdTypeToInt(adType: AdType): Int = when (adType) {
            AdType.INTERSTITIAL -> 0
            AdType.REWARDED -> 1
            AdType.BANNER -> 2
        }
    }

    /**
     * Called when an ad is successfully cached
     */
    override fun adCache(adType: AdType) {
        Log.d(TAG, "adCached: $adType")
        try {
            // adCache receives no placement id, so Unity always gets the literal "default" as
            // placementId for cache events.
            adLoadedCallback?.onAdLoaded(mapAdTypeToInt(adType), "default")
        } catch (e: Exception) {
            Log.e(TAG, "adCached callback error", e)
        }
    }

    /**
     * Called when an ad is closed/dismissed
     */
    override fun adClosed(adType: AdType, placementId: String, reward: AdReward?) {
        Log.d(TAG, "adClosed: $adType, placement: $placementId, reward: $reward")
        try {
            // The reward is only logged; Unity's hidden callback receives just the mapped type and
            // the placement.
            adHiddenCallback?.onAdHidden(mapAdTypeToInt(adType), placementId)
        } catch (e: Exception) {
            Log.e(TAG, "adClosed callback error", e)
        }
    }

    /**
     * Called when an ad impression is recorded.
     */
    override fun adImpression(adImpressionData: AdImpressionData) {
        Log.d(TAG, "adImpression: $adImpressionData")
        try {
            // Passes the six fields in the order AdImpressionCallback declares them; all but
            // adPlatform and revenue may be null.
            adImpressionCallback?.onAdImpression(
                adImpressionData.adPlatform,
                adImpressionData.currency,
                adImpressionData.revenue,
                adImpressionData.adFormat,
                adImpressionData.adSource,
                adImpressionData.adUnitName
            )
        } catch (e: Exception) {
            Log.e(TAG, "adImpression callback error", e)
        }
    }

    /**
     * Evaluates whether an ad display should be allowed.
     * null = allow display
     * AdError = block display
     */
    override fun evaluateDisplayAttempt(adType: AdType, placementId: String): AdError? {
        Log.d(TAG, "evaluateDisplayAttempt: $adType, placement: $placementId")

        try {
            val callback = evaluateDisplayAttemptCallback
            if (callback != null) {
                // Example: a rewarded ad on placement "shop" calls the callback with (1, "shop");
                // if it returns false, an AdError is returned and the display is blocked.
                val canShow = callback.evaluateDisplayAttempt(mapAdTypeToInt(adType), placementId)
                Log.d(TAG, "evaluateDisplayAttempt result: $canShow")
                if (!canShow) {
                    return AdError("Display rejected by Unity IAdsDelegate", "evaluateDisplayFailed")
                }
            } else {
                Log.w(TAG, "evaluateDisplayAttemptCallback is null, allowing display by default")
            }
        } catch (e: Exception) {
            Log.e(TAG, "evaluateDisplayAttempt callback error", e)
            // Errors allow display
        }

        // Reached when the callback returned true, is null or threw; all three cases allow the
        // display.
        return null
    }
}
