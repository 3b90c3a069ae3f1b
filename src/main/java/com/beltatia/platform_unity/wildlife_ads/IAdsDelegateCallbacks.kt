package com.beltatia.platform_unity.wildlife_ads

/**
 * Interface for Ads Delegate callbacks that communicate with Unity
 */
interface IAdsDelegateCallbacks {
    /**
     * Callback for when an ad is loaded and cached
     */
    fun interface AdLoadedCallback {
        /**
         * Called when an ad has been loaded into the cache
         * @param adType The type of ad (0=Interstitial, 1=Rewarded, 2=Banner)
         * @param placementId Placement identifier
         */
        fun onAdLoaded(adType: Int, placementId: String)
    }

    /**
     * Interface for evaluating if an ad display is allowed
     * @return true if display is allowed, false if blocked
     */
    fun interface EvaluateDisplayAttemptCallback {
        /**
         * UnityAdsDelegate blocks the display only when this returns false. True, a missing
         * callback or a thrown exception lets the display go ahead.
         */
        fun evaluateDisplayAttempt(adType: Int, placementId: String): Boolean
    }

    interface AdHiddenCallback {
        fun onAdHidden(adType: Int, placementId: String)
    }

    interface AdImpressionCallback {
        /**
         * Only adPlatform and revenue are non-null; the other four may be null.
         */
        fun onAdImpression(adPlatform: String, currency: String?, revenue: Double, adFormat: String?, adSource: String?, adUnitName: String?)
    }
}
