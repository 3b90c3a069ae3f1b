package adsmanager.core

import adsmanager.core.internal.AdReward

import android.app.Activity

/**
 * Facade interface for WildlifeAdsManager.
 */
interface IWildlifeAdsManager {
    /**
     * Initializes WildAds SDK
     */
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String?,
        activity: Activity,
        delegate: IAdsDelegate,
        completion: () -> Unit
    )

    /**
     * Gets the remaining time in seconds until the impression count resets for the specified placement.
     */
    fun getSecondsToResetImpressionCount(placementId: String): Int

    /**
     * Gets if the MaxImpressionsPerDay feature is enabled for the selected placement
     */
    fun isMaxImpressionsPerDayEnabled(placementId: String, adType: AdType): Boolean

    /**
     * Gets the total views for the selected placement
     */
    fun getMaxViews(placementId: String, adType: AdType): Int

    /**
     * Gets the remaining views
     */
    fun getRemainingViews(placementId: String, adType: AdType): Int

    /**
     * Shows an interstitial ad for the selected placement.
     */
    fun showInterstitialAd(placementId: String, onAdClosed: () -> Unit, completion: (AdError?) -> Unit)

    /**
     * Shows the debug view.
     */
    fun showDebugView()

    /**
     * Shows a rewarded ad for the selected placement.
     */
    fun showRewardedAd(
        reward: AdReward,
        placementId: String,
        onAdClosed: (AdReward) -> Unit,
        completion: (AdError?) -> Unit
    )

    /**
     * Evaluates if the Get Rewarded button should be enabled
     */
    fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean

    /**
     * Shows a banner ad
     */
    fun showBanner(position: BannerAutoPosition)

    /**
     * Hides the banner ad
     */
    fun hideBanner()

    /**
     * Destroys the banner ad
     */
    fun destroyBanner()

    /**
     * Updates the player ID.
     */
    fun updatePlayerId(playerUserId: String?)
}
