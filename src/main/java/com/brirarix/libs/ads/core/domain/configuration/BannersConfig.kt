/*
 * Holds the banner ad settings: four AdsStatus switches, three millisecond timings and an SdkMode,
 * with a built-in fallback configuration.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class BannersConfig(
    val status: AdsStatus,
    val statusForPayingUsers: AdsStatus,
    val statusForFirstSession: AdsStatus,
    val ignoreStopRotation: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val timeBetweenReloadsInMilliseconds: Int,
    val auctionWaitTimeoutInMilliseconds: Int,
    val sdkMode: SdkMode
) {
    companion object {
        /**
         * The fallback sets every status to INACTIVE, so banners stay off; its timings are a 60 s
         * cache timeout, 30 s between reloads and a 5 s auction wait, in MEDIATION mode.
         */
        val defaultConfig get() = BannersConfig(
            status = AdsStatus.INACTIVE,
            statusForPayingUsers = AdsStatus.INACTIVE,
            statusForFirstSession = AdsStatus.INACTIVE,
            ignoreStopRotation = AdsStatus.INACTIVE,
            cacheTimeoutInMilliseconds = 60_000,
            timeBetweenReloadsInMilliseconds = 30_000,
            auctionWaitTimeoutInMilliseconds = 5_000,
            sdkMode = SdkMode.MEDIATION
        )
    }
}
