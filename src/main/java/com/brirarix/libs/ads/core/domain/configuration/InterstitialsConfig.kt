/*
 * Holds the interstitial ad settings: availability statuses, caching, pacing and per-session
 * impression limits, with a fallback configuration.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class InterstitialsConfig(
    val status: AdsStatus,
    val statusForPayingUsers: AdsStatus,
    val statusForFirstSession: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val minIntervalInMilliseconds: Int,
    val maxImpressionsPerSession: Int,
    val cacheMaxRetries: Int,
    val maxWaitForViewCloseInMilliseconds: Long,
    val sdkMode: SdkMode
) {
    companion object {
        /**
         * The fallback keeps every status INACTIVE. It allows 100 impressions per session at least
         * 5 s apart, with a 60 s cache timeout, zero cache retries and a 60 s maximum wait for the
         * view to close.
         */
        val defaultConfig get() = InterstitialsConfig(
            status = AdsStatus.INACTIVE,
            statusForPayingUsers = AdsStatus.INACTIVE,
            statusForFirstSession = AdsStatus.INACTIVE,
            cacheTimeoutInMilliseconds = 60_000,
            minIntervalInMilliseconds = 5_000,
            maxImpressionsPerSession = 100,
            cacheMaxRetries = 0,
            maxWaitForViewCloseInMilliseconds = 60_000,
            sdkMode = SdkMode.MEDIATION
        )
    }
}
