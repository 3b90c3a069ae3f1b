package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.BannerAutoPosition
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.internal.AdReward

import android.app.Activity
import android.util.Log

import com.unity3d.player.UnityPlayer

/**
 * WildlifeAdsUnityBridge
 *
 * Singleton wrapper around WildlifeAdsSdk for use from Unity.
 * Builds a platform wrapper from callbacks provided by Unity,
 * so Unity can supply method implementations during initialization.
 */
@Suppress("unused")
object WildlifeAdsUnityBridge {
	/**
	 * State shared by all bridge calls. The manager and wrapper stay null until initialize gets
	 * past the activity check.
	 */
	private const val TAG = "WildlifeAdsUnityBridge"
	private var wildlifeAdsManager: WildlifeAdsManager? = null
	private var unityActivity: Activity? = null
	private var platformWrapper: UnityPlatformWrapper? = null

	/**
	 * Initialize the WildlifeAdsSdk.
	 * Must be called before other SDK operations.
	 *
	 * @param projectId Project ID
	 * @param environment Environment name
	 * @param playerId Player ID for targeting/analytics
	 * @param sendAnalyticsEventCallback Callback for sending analytics events
	 * @param isPayingUserCallback Callback for checking if user is a paying user
	 * @param isFirstSessionCallback Callback for checking if this is the first session
	 * @param isConsentGrantedCallback Callback for checking if consent is granted
	 * @param getFirstInstallIdCallback Callback for getting first install ID
	 * @param getClientVersionCallback Callback for getting client version
	 * @param getDeviceTypeCallback Callback for getting device type
	 * @param getDeviceModelCallback Callback for getting device model
	 * @param getRegionCallback Callback for getting region
	 * @param getTimezoneCallback Callback for getting timezone
	 * @param getDeviceLanguageCallback Callback for getting device language
	 * @param getGameVersionCallback Callback for getting game version
	 * @param getOsVersionCallback Callback for getting OS version
	 * @param getBuildNumberCallback Callback for getting build number
	 * @param getSessionCountCallback Callback for getting session count
	 * @param getConnectionTypeCallback Callback for getting connection type
	 * @param getActivateDateTimestampCallback Callback for getting activate date timestamp
	 * @param adLoadedCallback Callback when an ad finishes loading
	 * @param adHiddenCallback Callback when an ad is hidden
	 * @param adImpressionCallback Callback when an ad impression occurs
	 * @param evaluateDisplayAttemptCallback Callback to evaluate display attempt
	 * @param completionCallback Callback invoked when initialization completes or fails
	 */
	@JvmStatic
	fun initialize(
		projectId: String,
		environment: String,
		playerId: String,
		sendAnalyticsEventCallback: IPlatformWrapperCallbacks.SendAnalyticsEventCallback,
		isPayingUserCallback: IPlatformWrapperCallbacks.BooleanCallback,
		isFirstSessionCallback: IPlatformWrapperCallbacks.BooleanCallback,
		isConsentGrantedCallback: IPlatformWrapperCallbacks.BooleanCallback,
		getFirstInstallIdCallback: IPlatformWrapperCallbacks.StringCallback,
		getClientVersionCallback: IPlatformWrapperCallbacks.StringCallback,
		getDeviceTypeCallback: IPlatformWrapperCallbacks.StringCallback,
		getDeviceModelCallback: IPlatformWrapperCallbacks.StringCallback,
		getRegionCallback: IPlatformWrapperCallbacks.StringCallback,
		getTimezoneCallback: IPlatformWrapperCallbacks.StringCallback,
		getDeviceLanguageCallback: IPlatformWrapperCallbacks.StringCallback,
		getGameVersionCallback: IPlatformWrapperCallbacks.StringCallback,
		getOsVersionCallback: IPlatformWrapperCallbacks.StringCallback,
		getBuildNumberCallback: IPlatformWrapperCallbacks.StringCallback,
		getSessionCountCallback: IPlatformWrapperCallbacks.IntCallback,
		getConnectionTypeCallback: IPlatformWrapperCallbacks.StringCallback,
		getActivateDateTimestampCallback: IPlatformWrapperCallbacks.LongCallback,
		adLoadedCallback: IAdsDelegateCallbacks.AdLoadedCallback?,
		adHiddenCallback: IAdsDelegateCallbacks.AdHiddenCallback?,
		adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
		evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?,
		completionCallback: Runnable
	): Boolean {
		Log.d(TAG, "Initialize - ProjectId: $projectId, Environment: $environment, PlayerId: $playerId")
		try {
			// Get activity from UnityPlayer
			val currentActivity = UnityPlayer.currentActivity
			// Every failure path still runs completionCallback, so a Unity caller waiting on it is
			// released even when false is returned.
			if (currentActivity == null) {
				Log.e(TAG, "Unity activity is null")
				completionCallback.run()
				return false
			}
			// Kept so that later show, hide and debug calls can post their work to this activity's
			// UI thread.
			unityActivity = currentActivity
			Log.d(TAG, "Using Unity activity: ${currentActivity.javaClass.name}")

			// Create wrapper from Unity-provided callbacks
			platformWrapper = UnityPlatformWrapper(
				sendAnalyticsEventCallback,
				isPayingUserCallback,
				isFirstSessionCallback,
				isConsentGrantedCallback,
				getFirstInstallIdCallback,
				getClientVersionCallback,
				getDeviceTypeCallback,
				getDeviceModelCallback,
				getRegionCallback,
				getTimezoneCallback,
				getDeviceLanguageCallback,
				getGameVersionCallback,
				getOsVersionCallback,
				getBuildNumberCallback,
				getSessionCountCallback,
				getConnectionTypeCallback,
				getActivateDateTimestampCallback
			)

			// The delegate is not stored on the bridge; only the manager keeps a reference to it
			// through initialize.
			val adsDelegate = UnityAdsDelegate(
				adLoadedCallback,
				adHiddenCallback,
				adImpressionCallback,
				evaluateDisplayAttemptCallback
			)

			// platformWrapper and unityActivity were both assigned earlier in this call, so the
			// non-null assertions here and below hold unless another thread resets them in
			// between.
			Log.d(TAG, "Creating WildlifeAdsManager with platformWrapper")
			// A repeated initialize replaces the previous manager and wrapper on the bridge; later
			// calls use only the newest ones.
			wildlifeAdsManager = WildlifeAdsManager(unityActivity!!, platformWrapper!!)
			Log.d(TAG, "Successfully created adsManager")
			// The SDK reports completion through this lambda, so completionCallback runs when the
			// SDK finishes, which can be after this method has returned.
			wildlifeAdsManager?.initialize(
				projectId,
				environment,
				playerId,
				unityActivity!!,
				adsDelegate,
				{
					Log.d(TAG, "Wildlife Ads SDK initialization complete")
					completionCallback.run()
				}
			)
			// True means the manager was created and initialize was dispatched. It does not mean
			// initialization has finished; Unity should wait for completionCallback.
			return true
		} catch (e: Exception) {
			Log.e(TAG, "Initialize failed", e)
			completionCallback.run()
			return false
		}
	}

	/**
	 * Update the player id after the SDK has been initialized.
	 * This will update the stored player id on the native side.
	 *
	 * @param playerId New player id to use
	 * @return true if the update was applied
	 */
	@JvmStatic
	fun updatePlayerId(playerId: String): Boolean {
		Log.d(TAG, "UpdatePlayerId: $playerId")
		return try {
			val manager = wildlifeAdsManager ?: return false
			manager.updatePlayerId(playerId)
			true
		} catch (e: Exception) {
			Log.e(TAG, "UpdatePlayerId failed", e)
			false
		}
	}

	/**
	 * Evaluate whether a rewarded button/tutorial should be shown for the given placement.
	 *
	 * @param placementId Rewarded ad placement ID
	 * @return true if show rewarded button
	 */
	@JvmStatic
	fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean {
		return try {
			// Before initialize the manager is null, so this returns false and the button is not
			// shown.
			wildlifeAdsManager?.evaluateShowRewardedButtonOpportunity(placementId) ?: false
		} catch (e: Exception) {
			Log.e(TAG, "EvaluateShowRewardedButtonOpportunity failed", e)
			false
		}
	}

	/**
	 * Show a rewarded ad.
	 *
	 * @param rewardType Reward type
	 * @param rewardAmount Reward amount
	 * @param placementId Rewarded ad placement ID
	 * @param onAdClosed Callback when reward is earned
	 * @param onComplete Callback invoked after ad completes
	 * @return true if dispatched successfully
	 */
	@JvmStatic
	fun showRewardedAd(
		rewardType: String,
		rewardAmount: Int,
		placementId: String,
		onAdClosed: IAdCallbacks.RewardCallback,
		onComplete: IAdCallbacks.ErrorCallback
	): Boolean {
		Log.d(TAG, "ShowRewardedAd - PlacementId: $placementId, RewardType: $rewardType, Amount: $rewardAmount")
		return try {
			if (unityActivity == null || wildlifeAdsManager == null) throw AdError.MediationNotInitialized()
			val reward = AdReward(rewardType, rewardAmount)
			// runOnUiThread only queues the block, so the true result means "dispatched".
			// Exceptions thrown inside the block are not caught by this try and never reach
			// onComplete from the catch below.
			unityActivity?.runOnUiThread {
				wildlifeAdsManager?.showRewardedAd(
					reward,
					placementId,
					{ earnedReward: AdReward ->
						Log.d(TAG, "Rewarded ad closed - Reward: ${earnedReward.type} x${earnedReward.amount}")
						// Forwards the type and amount from the reward the SDK reports, not the
						// values passed in by the caller.
						onAdClosed.onRewardEarned(placementId, earnedReward.type, earnedReward.amount)
					},
					{ error: AdError? ->
						if (error != null) {
							Log.e(TAG, "Rewarded ad error: ${error.message}")
							// The error code is always -1 because the AdError code is not
							// forwarded; a null message becomes "Unknown error".
							onComplete.onError(placementId, -1, error.message ?: "Unknown error")
						} else {
							Log.d(TAG, "Rewarded ad shown successfully")
							onComplete.onSuccess(placementId)
						}
					}
				)
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "ShowRewardedAd failed", e)
			// Synchronous failures are reported twice to Unity: once through onComplete and once
			// through the false return value.
			onComplete.onError(placementId, -1, e.message ?: "Unknown error")
			false
		}
	}

	/**
	 * Show an interstitial ad.
	 *
	 * @param placementId Interstitial ad placement ID
	 * @param onAdClosed Callback when ad is closed
	 * @param onComplete Callback invoked after ad completes
	 * @return true if dispatched successfully
	 */
	@JvmStatic
	fun showInterstitialAd(
		placementId: String,
		onAdClosed: IAdCallbacks.VoidCallback,
		onComplete: IAdCallbacks.ErrorCallback
	): Boolean {
		Log.d(TAG, "ShowInterstitialAd - PlacementId: $placementId")
		return try {
			if (unityActivity == null || wildlifeAdsManager == null) throw AdError.MediationNotInitialized()
			unityActivity?.runOnUiThread {
				wildlifeAdsManager?.showInterstitialAd(
					placementId,
					{
						Log.d(TAG, "Interstitial ad closed")
						onAdClosed.onClosed(placementId)
					},
					{ error: AdError? ->
						if (error != null) {
							Log.e(TAG, "Interstitial ad error: ${error.message}")
							onComplete.onError(placementId, -1, error.message ?: "Unknown error")
						} else {
							Log.d(TAG, "Interstitial ad shown successfully")
							onComplete.onSuccess(placementId)
						}
					}
				)
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "ShowInterstitialAd failed", e)
			onComplete.onError(placementId, -1, e.message ?: "Unknown error")
			false
		}
	}

	/**
	 * Show a banner ad
	 *
	 * @param placementId Banner ad placement ID
	 * @param position Banner position (2 to 5 map to LEFT_RIGHT, anything else to TOP_BOTTOM)
	 * @return true if dispatched successfully
	 */
	@JvmStatic
	fun showBanner(placementId: String, position: Int): Boolean {
		Log.d(TAG, "ShowBanner - PlacementId: $placementId, Position: $position")
		return try {
			// Values 0–5 are accepted, and only 2–5 select LEFT_RIGHT. For example, 3 gives
			// LEFT_RIGHT, while 1, -1 and 7 give TOP_BOTTOM.
			val bannerPosition = when (position) {
				0 -> BannerAutoPosition.TOP_BOTTOM
				1 -> BannerAutoPosition.TOP_BOTTOM
				2 -> BannerAutoPosition.LEFT_RIGHT
				3 -> BannerAutoPosition.LEFT_RIGHT
				4 -> BannerAutoPosition.LEFT_RIGHT
				5 -> BannerAutoPosition.LEFT_RIGHT
				else -> BannerAutoPosition.TOP_BOTTOM
			}
			// The position is mapped before dispatch, so a bad mapping would fail in the caller's
			// thread, not on the UI thread.
			unityActivity?.runOnUiThread {
				wildlifeAdsManager?.showBanner(
					bannerPosition,
				)
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "ShowBanner failed", e)
			false
		}
	}

	/**
	 * Hide the currently displayed banner ad.
	 *
	 * @return true if dispatch succeeded
	 */
	@JvmStatic
	fun hideBanner(): Boolean {
		Log.d(TAG, "HideBanner")
		return try {
			unityActivity?.runOnUiThread {
				wildlifeAdsManager?.hideBanner()
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "HideBanner failed", e)
			false
		}
	}

	/**
	 * Destroy the banner ad.
	 *
	 * @return true if dispatch succeeded
	 */
	@JvmStatic
	fun destroyBanner(): Boolean {
		Log.d(TAG, "DestroyBanner")
		return try {
			unityActivity?.runOnUiThread {
				wildlifeAdsManager?.destroyBanner()
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "DestroyBanner failed", e)
			false
		}
	}

	/**
	 * Check whether the maximum impressions per day is enabled for a given placement and ad type.
	 *
	 * @param placementId Ad placement ID
	 * @param adType Ad type (0 = REWARDED, 1 = INTERSTITIAL, 2 = BANNER)
	 * @return true if max impressions per day is enabled
	 */
	@JvmStatic
	fun isMaxImpressionsPerDayEnabled(placementId: String, adType: Int): Boolean {
		return try {
			// The mapping runs inside the try and never throws, so this call fails only when the
			// manager fails.
			val type = mapAdType(adType)
			wildlifeAdsManager?.isMaxImpressionsPerDayEnabled(placementId, type) ?: false
		} catch (e: Exception) {
			Log.e(TAG, "IsMaxImpressionsPerDayEnabled failed", e)
			false
		}
	}

	/**
	 * Get the max views limit for a given placement and ad type.
	 *
	 * @param placementId Ad placement ID
	 * @param adType Ad type (0 = REWARDED, 1 = INTERSTITIAL, 2 = BANNER)
	 * @return maximum number of views allowed, or 0 if unavailable
	 */
	@JvmStatic
	fun getMaxViews(placementId: String, adType: Int): Int {
		return try {
			val type = mapAdType(adType)
			// Returns 0 both before initialize and on failure, so callers cannot tell that case
			// apart from a real limit of 0.
			wildlifeAdsManager?.getMaxViews(placementId, type) ?: 0
		} catch (e: Exception) {
			Log.e(TAG, "GetMaxViews failed", e)
			0
		}
	}

	/**
	 * Get remaining views for a given placement and ad type.
	 *
	 * @param placementId Ad placement ID
	 * @param adType Ad type (0 = REWARDED, 1 = INTERSTITIAL, 2 = BANNER)
	 * @return remaining views, or 0 if unavailable
	 */
	@JvmStatic
	fun getRemainingViews(placementId: String, adType: Int): Int {
		return try {
			val type = mapAdType(adType)
			// Returns 0 both before initialize and on failure, which reads the same as having no
			// views left.
			wildlifeAdsManager?.getRemainingViews(placementId, type) ?: 0
		} catch (e: Exception) {
			Log.e(TAG, "GetRemainingViews failed", e)
			0
		}
	}

	/**
	 * Get the number of seconds remaining before the impression count for a given placement resets.
	 *
	 * @param placementId Ad placement ID
	 * @return seconds until impression count reset
	 */
	@JvmStatic
	fun getSecondsToResetImpressionCount(placementId: String): Int {
		return try {
			// Returns 0 before initialize or on failure, which is indistinguishable from "resets
			// now".
			wildlifeAdsManager?.getSecondsToResetImpressionCount(placementId) ?: 0
		} catch (e: Exception) {
			Log.e(TAG, "GetSecondsToResetImpressionCount failed", e)
			0
		}
	}

	/**
	 * Show the debug view for unit placements.
	 *
	 * @return true if dispatch succeeded
	 */
	@JvmStatic
	fun showDebugView(): Boolean {
		Log.d(TAG, "ShowDebugView")
		return try {
			unityActivity?.runOnUiThread {
				wildlifeAdsManager?.showDebugView()
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "ShowDebugView failed", e)
			false
		}
	}

	/**
	 * Only 0 and 2 have their own mapping. The value 1 and any unknown value, such as -1 or 9,
	 * fall through to INTERSTITIAL, so an invalid type queries interstitial limits without raising
	 * an error.
	 */
	private fun mapAdType(adType: Int): AdType {
		return when (adType) {
			0 -> AdType.REWARDED
			2 -> AdType.BANNER
			else -> AdType.INTERSTITIAL
		}
	}
}
