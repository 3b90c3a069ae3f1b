/*
 * Holds native ad settings, with a default that is inactive everywhere and uses mediation.
 */
package com.brirarix.libs.ads.core.domain.configuration

internal data class NativesConfig(
        val status: AdsStatus,
        val statusForFirstSession: AdsStatus,
        val cacheTimeoutInMilliseconds: Int,
        val maxWaitForViewCloseInMilliseconds: Long,
        val adsToCache: Int,
        val sdkMode: SdkMode
) {

    companion object {
        /**
         * The getter builds a new instance on each read, with a 60-second cache timeout, a
         * 5-minute view-close wait and one cached ad.
         */
        val defaultConfig: NativesConfig
            get() = NativesConfig(AdsStatus.INACTIVE, AdsStatus.INACTIVE, 60000, 300000L, 1, SdkMode.MEDIATION)
    }
}
