/*
 * Bundles the rewarded video, interstitial, banner and native settings into one value.
 */
package com.brirarix.libs.ads.core.domain.configuration

internal data class MediaTypes(
        val rewardedVideosConfig: RewardedVideosConfig,
        val interstitialsConfig: InterstitialsConfig,
        val bannersConfig: BannersConfig,
        val nativesConfig: NativesConfig
) {
    companion object {
        /**
         * This is a stored val, so each format's default getter runs once and the resulting
         * instance is then reused.
         */
        val defaultConfig: MediaTypes = MediaTypes(
                RewardedVideosConfig.defaultConfig, InterstitialsConfig.defaultConfig,
                BannersConfig.defaultConfig, NativesConfig.defaultConfig
        )
    }
}
