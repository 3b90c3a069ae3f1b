/*
 * Describes one ad view and turns it into a flat map of string parameters, using
 * AnalyticsParamKeys for every key. Each non-string field is converted to text.
 */
package adsmanager.core.analytics

import adsmanager.core.AdNetwork
import adsmanager.core.AdType

// Parameters used for ad view analytics
data class AdsViewParams(
    val placement: String,              // -> "placement"
    val placementAdType: AdType,        // -> "placement_ad_type"
    val provider: AdNetwork,            // -> "provider"
    val adUnit: String,                 // -> "provider_placement_id"
    val revenue: Double,                // -> "revenue"
    val mediation: String,              // -> "mediation"
    val opportunityId: String,          // -> "opportunity_id"
    val adType: AdType                  // -> "type"
) {
    /**
     * A new map is built on every read, so changes to one returned map never reach the next.
     * Revenue uses Double.toString, so 0.5 gives "0.5" and 0.0001 gives "1.0E-4".
     */
    val dictionary: Map<String, String>
        get() {
        // mutableMapOf keeps insertion order. All eight keys are distinct, so each field appears
        // exactly once.
        return mutableMapOf(
            AnalyticsParamKeys.PLACEMENT to placement,
            AnalyticsParamKeys.PLACEMENT_AD_TYPE to placementAdType.getStringValue(),
            AnalyticsParamKeys.PROVIDER to provider.rawValue,
            AnalyticsParamKeys.REVENUE to revenue.toString(),
            AnalyticsParamKeys.MEDIATION to mediation,
            AnalyticsParamKeys.TYPE to adType.getStringValue(),
            AnalyticsParamKeys.OPPORTUNITY_ID to opportunityId,
            AnalyticsParamKeys.AD_UNIT to adUnit
        )
    }
}
