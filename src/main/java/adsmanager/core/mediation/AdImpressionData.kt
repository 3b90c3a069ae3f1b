/*
 * Immutable record of one ad impression's revenue, currency and source details.
 */
package adsmanager.core.mediation

data class AdImpressionData(
    val adPlatform: String,
    val currency: String,
    val revenue: Double,
    val adFormat: String,
    val adSource: String,
    val adUnitName: String,
)
