package adsmanager.core.debug

import adsmanager.core.AdType
import adsmanager.core.mediation.MediationController
import adsmanager.core.mediation.WildAdInfo
import kotlinx.coroutines.launch

/**
 * Extension functions for MediationController to support debugging features
 */

/**
 * Loads a specific rewarded ad by ad unit ID
 */
internal fun MediationController.loadSpecificRewardedAd(adUnitId: String) {
    // The load is launched on asyncScope, so this returns before loading starts. An unknown ad
    // unit ID or a null rewarded controller does nothing, with no error.
    asyncScope.launch {
        rewardedController?.ads?.find { it.adUnitId == adUnitId }?.load()
    }
}

/**
 * Loads a specific interstitial ad by ad unit ID
 */
internal fun MediationController.loadSpecificInterstitialAd(adUnitId: String) {
    asyncScope.launch {
        interstitialController?.ads?.find { it.adUnitId == adUnitId }?.load()
    }
}

/**
 * Checks if a specific ad unit is loaded and ready to show
 */
internal fun MediationController.isSpecificAdUnitLoaded(adUnitId: String, adType: AdType): Boolean {
    return when(adType) {
        AdType.INTERSTITIAL -> {
            // This is false when the controller is null or no ad has this ID. Only the first ad
            // with a matching ID is checked.
            interstitialController?.ads?.find { it.adUnitId == adUnitId }?.isReady ?: false
        }
        AdType.REWARDED -> {
            rewardedController?.ads?.find { it.adUnitId == adUnitId }?.isReady ?: false
        }
        AdType.BANNER -> {
            // For banner we just check if the controller is not null
            bannerController != null
        }
    }
}

/**
 * Gets the current WildAdInfo for a specific ad
 */
internal fun MediationController.getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo? {
    return when(adType) {
        AdType.INTERSTITIAL -> {
            // Null when the controller is null or no ad matches. If several ads share an ID, the
            // first one wins.
            interstitialController?.ads?.find { it.adUnitId == adUnitId }?.adInfo
        }
        AdType.REWARDED -> {
            rewardedController?.ads?.find { it.adUnitId == adUnitId }?.adInfo
        }
        AdType.BANNER -> null // Banner ads don't have WildAdInfo
    }
}
