/*
 * Pairs each ad-opportunity analytics event with its string value.
 */
package adsmanager.core.analytics

enum class AdOpportunityAnalyticsEvent(val value: String) {
    OPPORTUNITY("opportunity"),
    OPPORTUNITY_FAIL("opportunityFail")
}
