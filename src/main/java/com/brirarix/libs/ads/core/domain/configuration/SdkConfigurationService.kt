/*
 * Turns the stored ads configuration into an SdkConfiguration with one enabled flag per ad format.
 * get() combines the global ads switch with each format's flag for the GLOBAL_GAME_PLACEMENT
 * placement. unavailable() returns the all-disabled result.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.ads.AdTypeConfiguration
import com.brirarix.ads.SdkConfiguration
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigRepository

internal class SdkConfigurationService(val adsConfigRepository: AdsConfigRepository) {

    // Order: banner, interstitial, rewarded video, native
    fun get() = SdkConfiguration(
            AdTypeConfiguration(enabled = isAdsEnabled() && isBannerEnabled()),
            AdTypeConfiguration(enabled = isAdsEnabled() && isInterstitialEnabled()),
            AdTypeConfiguration(enabled = isAdsEnabled() && isRewardedEnabled()),
            AdTypeConfiguration(enabled = isAdsEnabled() && isNativeEnabled())
    )

    /**
     * This is checked first in each of get()'s four entries, and when it is false the && skips the
     * format lookup. Each call re-reads getOrDefault(), so one get() reads the repository four to
     * eight times.
     */
    private fun isAdsEnabled() : Boolean {
        return adsConfigRepository.getOrDefault().adsEnabled
    }

    /**
     * Asks about the banner format at the fixed GLOBAL_GAME_PLACEMENT placement; the other three
     * helpers differ only in the AdType they pass.
     */
    private fun isBannerEnabled() : Boolean {
        return adsConfigRepository.getOrDefault().adTypeEnabled(AdType.BANNER, "GLOBAL_GAME_PLACEMENT")
    }

    private fun isInterstitialEnabled() : Boolean {
        return adsConfigRepository.getOrDefault().adTypeEnabled(AdType.INTERSTITIAL, "GLOBAL_GAME_PLACEMENT")
    }

    private fun isRewardedEnabled() : Boolean {
        return adsConfigRepository.getOrDefault().adTypeEnabled(AdType.REWARDED_VIDEO, "GLOBAL_GAME_PLACEMENT")
    }

    private fun isNativeEnabled() : Boolean {
        return adsConfigRepository.getOrDefault().adTypeEnabled(AdType.NATIVE, "GLOBAL_GAME_PLACEMENT")
    }

    companion object {
        /**
         * Sets all four flags to false, the same result get() returns when the global ads switch
         * is off.
         */
        fun unavailable() =
                SdkConfiguration(
                        AdTypeConfiguration(enabled = false),
                        AdTypeConfiguration(enabled = false),
                        AdTypeConfiguration(enabled = false),
                        AdTypeConfiguration(enabled = false))

    }
}
