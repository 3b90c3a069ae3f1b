/*
 * Holds the mediation, ad type, ad unit and provider for an ad, and turns them into a string map.
 */
package adsmanager.core.analytics

import adsmanager.core.AdType

data class AdsCommonParams(
    val mediation: String,
    val type: AdType,
    val adUnit: String?,
    val provider: String?
) {
    /**
     * This is rebuilt on each access, so every read returns a fresh map.
     */
    val dictionary: Map<String, String>
        get() = mutableMapOf(
            "mediation" to mediation,
            "type" to type.getStringValue(),
            "provider" to provider.toString(),
        ).apply {
            // The key is added only for a non-null adUnit, while a null provider is written as
            // "null".
            adUnit?.let { put("provider_placement_id", it) }
        }
}
