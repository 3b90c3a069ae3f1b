package adsmanager.core.mediation

import adsmanager.core.AdNetwork
import adsmanager.core.AdType
import adsmanager.core.configuration.MediationId

/**
 * Wrapper comun para datos de impresión de anuncios de cualquier mediador
 */
data class WildAdInfo(
    val mediationId: MediationId,
    val bidFloor: Double,
    val adNetworkName: String,
    val adNetwork: AdNetwork,
    val revenue: Double,
    val precision: String,
    val adUnitId: String,
    val internalParams: Map<String, String>,
    val adType: AdType
) {
    /**
     * This when has no else branch, so every MediationId must be listed here, and revenue is
     * always reported in USD.
     */
    internal fun extractAdImpressionData(): AdImpressionData  = when (mediationId){
        MediationId.MAX -> {
            // A missing "max_format" key gives an empty adFormat rather than null.
            AdImpressionData(
                adPlatform = "appLovin",
                currency = "USD",
                revenue = revenue,
                adFormat = internalParams["max_format"] ?: "",
                adSource = adNetworkName,
                adUnitName = adUnitId
            )
        }
        // For LevelPlay the placement comes from the "lp_instance_name" param instead of adUnitId,
        // and a missing key becomes "".
        MediationId.LEVEL_PLAY -> {
            AdImpressionData(
                adPlatform = "ironSource",
                currency = "USD",
                revenue = revenue,
                adFormat = internalParams["lp_ad_format"] ?: "",
                adSource = adNetworkName,
                adUnitName = internalParams["lp_instance_name"] ?: ""
            )
        }
        
        /**
         * [MediationId.HEADLESS] y [MediationId.TEST_MEDIATION] utilizan la lógica genérica
         * de impresión de anuncios, sin necesidad de casos especiales por mediador.
         */
        MediationId.HEADLESS, MediationId.TEST_MEDIATION -> {
            // Here adFormat holds the ad type's string value, not the precision property.
            AdImpressionData(
                adPlatform = "WildMediation",
                currency = "USD",
                revenue = revenue,
                adFormat = adType.getStringValue(),
                adSource = adNetworkName,
                adUnitName = adUnitId
            )
        }
    }
}
