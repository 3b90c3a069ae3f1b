/*
 * Banner ad event callbacks for load outcome, display and click, implemented by BannerController.
 */
package adsmanager.core.mediation

import adsmanager.core.AdError

interface IWildBannerAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)

    fun onAdLoadFailed(error: AdError)

    fun onAdDisplayed(adInfo: WildAdInfo)

    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)

    fun onAdClicked(adInfo: WildAdInfo)
}
