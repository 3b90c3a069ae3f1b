/*
 * Mediation network adapter whose suspending initialize precedes factories for interstitial and
 * rewarded ad lists and an optional banner.
 */
package adsmanager.core.mediation

import adsmanager.core.configuration.MediationId

interface IWildMediationAdapter {
    val id: MediationId
    val version: String
    suspend fun initialize()
    fun createInterstitialAds(): List<IWildFullScreenAd>
    fun createRewardedAds(): List<IWildFullScreenAd>
    fun createBannerAd(): IWildBannerAd?
}
