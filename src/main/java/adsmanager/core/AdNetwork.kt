/*
 * Maps ad network names to one enum constant each. Every constant keeps a display string in
 * rawValue, and fromString turns free-form names back into constants. It folds several spellings
 * and sub-products into one network and falls back to UNKNOWN.
 */
package adsmanager.core

/**
 * rawValue is a display label, not the key fromString matches on: AL_MEDIATION's label lowercases
 * to "al mediation", which falls to UNKNOWN because the mapped key is "al_mediation".
 */
enum class AdNetwork(val rawValue: String) {
    AD_COLONY("AdColony"),
    AL_MEDIATION("Al Mediation"),
    APP_LOVIN("AppLovin"),
    APPLOVIN_EXCHANGE("AppLovin_Exchange"),
    APS("APS"),
    BID_MACHINE("BidMachine"),
    BIGO_ADS("BigoAds"),
    CHART_BOOST("ChartBoost"),
    DIRECT_DEALS("DirectDeals"),
    FACEBOOK("Facebook"),
    FYBER("Fyber"),
    ADMOB("Admob"),
    HYPR_MX("HyprMX"),
    IN_MOBI("InMobi"),
    IRON_SOURCE("IronSource"),
    LIFTOFF("Liftoff"),
    META("Meta"),
    MINTEGRAL("Mintegral"),
    MOBILE_FUX("MobileFux"),
    MOLOCO("Moloco"),
    OGURY("Ogury"),
    PANGLE("Pangle"),
    BRIRARIX("Brirarix"),
    SMAAO("Smaao"),
    SUPER_AWESOME("SuperAwesome"),
    TAP_JOY("TapJoy"),
    TENCENT("Tencent"),
    UN("Un"),
    UNITY_ADS("UnityAds"),
    VERVE("Verve"),
    VUNGLE("Vungle"),
    YANDEX("Yandex"),
    UNKNOWN("Unknown");

    companion object {

        /**
         * Matching is exact after lowercasing, with no trimming, so "Unity Ads" and "UNITYADS"
         * both give UNITY_ADS, but " admob" with a leading space gives UNKNOWN.
         */
        fun fromString(adNetworkName: String): AdNetwork {
            // Several keys share a constant: "admob", "google admob", "google admob native" and
            // "google ad manager" all give ADMOB, and "amazon ad marketplace" gives APS. Every
            // constant other than UNKNOWN has at least one key.
            return when (adNetworkName.lowercase()) {
                "liftoff" -> LIFTOFF
                "tencent" -> TENCENT
                "brirarix" -> BRIRARIX
                "tapjoy" -> TAP_JOY
                "pangle" -> PANGLE
                "hyprmx" -> HYPR_MX
                "bigoads" -> BIGO_ADS
                "adcolony" -> AD_COLONY
                "yandex" -> YANDEX
                "mobilefux" -> MOBILE_FUX
                "un" -> UN
                "mintegral" -> MINTEGRAL
                "directdeals" -> DIRECT_DEALS
                "google admob native" -> ADMOB
                "meta" -> META
                "vungle" -> VUNGLE
                "inmobi" -> IN_MOBI
                "google admob" -> ADMOB
                "facebook" -> FACEBOOK
                "applovin" -> APP_LOVIN
                "aps" -> APS
                "chartboost" -> CHART_BOOST
                "smaao" -> SMAAO
                "liftoff monetize" -> LIFTOFF
                "liftoff monetize native" -> LIFTOFF
                "amazon ad marketplace" -> APS
                "fyber" -> FYBER
                "unityads" -> UNITY_ADS
                "unity ads" -> UNITY_ADS
                "al_mediation" -> AL_MEDIATION
                "ironsource" -> IRON_SOURCE
                "verve" -> VERVE
                "moloco" -> MOLOCO
                "superawesome" -> SUPER_AWESOME
                "ironsourceads" -> IRON_SOURCE
                "applovin_exchange" -> APPLOVIN_EXCHANGE
                "admob" -> ADMOB
                "bidmachine" -> BID_MACHINE
                "google ad manager" -> ADMOB
                "ogury" -> OGURY
                "inmobi_native_bidding" -> IN_MOBI
                else -> UNKNOWN
            }
        }
    }
}
