/*
 * Bundles swap state and configuration with interstitial and rewarded ad info, where null info
 * marks that ad as not ready.
 */
package adsmanager.core.analytics

import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.mediation.WildAdInfo

data class AdSwapParams(
    val swapState: SwapState,
    val config: AdSwapConfig,
    val interstitialAdInfo: WildAdInfo?,
    val rewardedAdInfo: WildAdInfo?,
)
