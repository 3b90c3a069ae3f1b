package com.beltatia.platform_unity.wildlife_ads

/**
 * Callback interfaces for ad operations
 */
interface IAdCallbacks {
    /**
     * Reports either success or an error for a placement
     */
    interface ErrorCallback {
        /**
         * Has two abstract methods, so unlike VoidCallback and RewardCallback it is not a fun
         * interface and cannot be built from one lambda.
         */
        fun onError(placementId: String, errorCode: Int, errorMessage: String)

        fun onSuccess(placementId: String)
    }

    /**
     * Notifies that an ad for a placement was closed
     */
    fun interface VoidCallback {
        fun onClosed(placementId: String)
    }

    /**
     * Reports reward data earned for a placement
     */
    fun interface RewardCallback {
        fun onRewardEarned(placementId: String, rewardType: String, rewardAmount: Int)
    }
}
