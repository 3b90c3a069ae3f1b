/*
 * Holds rewarded video settings, with separate statuses for paying users and for first sessions.
 */
package com.brirarix.libs.ads.core.domain.configuration

internal data class RewardedVideosConfig(
        val status: AdsStatus,
        val statusForPayingUsers: AdsStatus,
        val statusForFirstSession: AdsStatus,
        val cacheTimeoutInMilliseconds: Int,
        val cacheMaxRetries: Int,
        val maxWaitForViewCloseInMilliseconds: Long,
        val sdkMode: SdkMode
) {
    companion object {
        /**
         * Each read builds a new instance with all three statuses inactive, a 60000 ms cache
         * timeout, zero cache retries, a 120000 ms (two-minute) view-close wait and mediation
         * mode.
         */
        val defaultConfig: RewardedVideosConfig
            get() = RewardedVideosConfig(
                    AdsStatus.INACTIVE, AdsStatus.INACTIVE, AdsStatus.INACTIVE, 60000, 0,
                    120000, SdkMode.MEDIATION
            )
    }
}
