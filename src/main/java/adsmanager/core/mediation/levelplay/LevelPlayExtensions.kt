/*
 * Converts LevelPlay ad info into the app's WildAdInfo, tagging it with LEVEL_PLAY and attaching
 * the raw LevelPlay fields as string parameters.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.AdNetwork
import adsmanager.core.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo

import com.unity3d.mediation.LevelPlayAdInfo

/**
 * The network name is passed both as the raw string and as the value parsed by
 * AdNetwork.fromString. The second argument is always 0.0.
 */
fun LevelPlayAdInfo.getWildAdInfo(adType: AdType): WildAdInfo = WildAdInfo(
        MediationId.LEVEL_PLAY,
        0.0,
        adNetwork,
        AdNetwork.fromString(adNetwork),
        revenue,
        precision,
        adUnitId,
        getInternalParams(),
        adType
    )

/**
 * There are 14 fixed keys, each prefixed with lp_. Revenue is the only field converted with
 * toString; the others are passed through as they are.
 */
fun LevelPlayAdInfo.getInternalParams(): Map<String, String> = mapOf(
    "lp_ad_id" to adId,
    "lp_ad_unit_name" to adUnitName,
    "lp_auction_id" to auctionId,
    "lp_country" to country,
    "lp_ab" to ab,
    "lp_revenue" to revenue.toString(),
    "lp_segment_name" to segmentName,
    "lp_ad_network" to adNetwork,
    "lp_instance_name" to instanceName,
    "lp_instance_id" to instanceId,
    "lp_precision" to precision,
    "lp_encrypted_cpm" to encryptedCPM,
    "lp_creative_id" to creativeId,
    "lp_ad_format" to adFormat
)
