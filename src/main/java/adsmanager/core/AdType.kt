package adsmanager.core

import kotlinx.serialization.Serializable

@Serializable(with = AdTypeSerializer::class)
enum class AdType(val rawValue: Int) {
    INTERSTITIAL(0),
    REWARDED(1),
    BANNER(2);

    /**
     * Gets the string value of the ad type.
     * @return The string representation of the ad type
     */
    fun getStringValue(): String {
        return when (this) {
            INTERSTITIAL -> "interstitial"
            REWARDED -> "rewardedVideo"
            BANNER -> "banner"
        }
    }

    companion object {
        /**
         * Creates an AdType from a string value.
         * @param value The string value of the ad type
         * @return The corresponding AdType
         */
        fun withValue(value: String): AdType {
            // Accepts both "rewarded" and "rewardedVideo" in any case. Unknown text falls back to
            // INTERSTITIAL instead of failing.
            return when (value.lowercase()) {
                "interstitial" -> INTERSTITIAL
                "rewarded", "rewardedvideo" -> REWARDED
                "banner" -> BANNER
                else -> INTERSTITIAL
            }
        }

        /**
         * Creates an AdType from a raw value.
         * @param rawValue The raw value of the ad type
         * @return The corresponding AdType
         */
        fun fromRawValue(rawValue: Int): AdType {
            // An unknown number also falls back to INTERSTITIAL.
            return values().find { it.rawValue == rawValue } ?: INTERSTITIAL
        }

        /**
         * Gets all string values for ad types.
         * @return List of all ad type string values
         */
        fun getAllStringValues(): List<String> {
            return values().map { it.getStringValue() }
        }
    }
}
