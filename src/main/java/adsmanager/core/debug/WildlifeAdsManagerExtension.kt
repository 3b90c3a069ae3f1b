package adsmanager.core.debug

import adsmanager.core.AdType
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.mediation.WildAdInfo

/**
 * Loads a specific rewarded ad by ad unit ID
 */
fun WildlifeAdsManager.loadRewardedAd(adUnitId: String) {
    // These public wrappers forward to internal MediationController extensions. Loading returns at
    // once, because the load itself is launched asynchronously.
    mediation.loadSpecificRewardedAd(adUnitId)
}

/**
 * Loads a specific interstitial ad by ad unit ID
 */
fun WildlifeAdsManager.loadInterstitialAd(adUnitId: String) {
    mediation.loadSpecificInterstitialAd(adUnitId)
}

/**
 * Checks if a specific ad unit is loaded
 */
fun WildlifeAdsManager.isSpecificAdUnitLoaded(adUnitId: String, adType: AdType): Boolean {
    return mediation.isSpecificAdUnitLoaded(adUnitId, adType)
}

/**
 * Gets WildAdInfo for a specific ad unit
 */
fun WildlifeAdsManager.getWildAdInfoForAd(adUnitId: String, adType: AdType): WildAdInfo? = mediation.getSpecificAdInfo(adUnitId, adType)
