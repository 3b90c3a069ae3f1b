package adsmanager.core.analytics

/**
 * Pairs each rewarded-button event kind with its string value.
 */
enum class RewardedButtonAnalyticsEvent(val value: String) {
    REWARDED_BUTTON_OPPORTUNITY("rewardedButtonOpportunity"),
    REWARDED_BUTTON_VIEW_START("rewardedButtonViewStart"),
    REWARDED_BUTTON_VIEW_FAIL("rewardedButtonViewFail")
}
