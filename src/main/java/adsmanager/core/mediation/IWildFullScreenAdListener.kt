/*
 * Callbacks a full-screen ad reports while showing: displayed, failed, closed and clicked.
 */
package adsmanager.core.mediation

import adsmanager.core.AdError

interface IWildFullScreenAdListener {
    fun onAdDisplayed(adInfo: WildAdInfo)

    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)

    fun onAdClosed(adInfo: WildAdInfo)

    fun onAdClicked(adInfo: WildAdInfo)
}
