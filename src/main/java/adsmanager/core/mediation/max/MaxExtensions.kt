/*
 * Converts a MAX ad into the app's WildAdInfo, marking the mediation as MAX and adding a flat map
 * of string parameters for reporting.
 */
package adsmanager.core.mediation.max

import adsmanager.core.AdNetwork
import adsmanager.core.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo

import com.applovin.mediation.MaxAd

fun MaxAd.getWildAdInfo(adType: AdType): WildAdInfo =
    WildAdInfo(
        MediationId.MAX,
        0.0,
        networkName,
        AdNetwork.fromString(networkName),
        revenue,
        revenuePrecision,
        adUnitId,
        getInternalParams(),
        adType,
    )

/**
 * Null optional fields become empty strings so that every value in the map stays non-null; revenue
 * is stored as text through toString.
 */
fun MaxAd.getInternalParams(): Map<String, String> =
    mapOf(
        "max_ad_unit_id" to adUnitId,
        "max_format" to format.label,
        "max_network_name" to networkName,
        "max_placement" to (placement ?: ""),
        "max_creative_id" to (creativeId ?: ""),
        "max_revenue" to revenue.toString(),
        "max_revenue_precision" to revenuePrecision,
        "max_network_placement" to (networkPlacement ?: ""),
        "max_dsp_name" to (dspName ?: ""),
    )
