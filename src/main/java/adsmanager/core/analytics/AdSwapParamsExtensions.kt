/*
 * Flattens AdSwapParams into a string map for analytics, marking each ad as ready exactly when its
 * info is non-null.
 */
package adsmanager.core.analytics

internal fun AdSwapParams.analyticsParams(): Map<String, String> {
    // Because ?. yields null and toString on null gives the text "null", a missing ad or threshold
    // still writes its key, with value "null".
    return mapOf(
        "swap_state" to swapState.toString(),
        "is_interstitial_ready" to (interstitialAdInfo != null).toString(),
        "is_rewarded_ready" to (rewardedAdInfo != null).toString(),
        "rewarded_revenue" to rewardedAdInfo?.revenue.toString(),
        "rewarded_ad_network_name" to rewardedAdInfo?.adNetwork.toString(),
        "interstitial_ad_network_name" to interstitialAdInfo?.adNetwork.toString(),
        "interstitial_revenue" to interstitialAdInfo?.revenue.toString(),
        "swap_config_mode" to config.thresholdType.toString(),
        "swap_fixed_threshold" to config.fixedThresholdValue?.value.toString(),
        "swap_percentage_threshold" to config.percentageThresholdValue?.value.toString(),
    )
}
