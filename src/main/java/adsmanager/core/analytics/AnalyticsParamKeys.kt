/*
 * Provides the string keys under which analytics parameters are written, as compile-time constants
 * grouped by topic. AdsViewParams.dictionary reads eight of them: placement, placement ad type,
 * provider, ad unit, revenue, mediation, opportunity id and type. A const val is inlined into each
 * caller at compile time, so a changed string reaches a caller only after that caller is
 * recompiled.
 */
package adsmanager.core.analytics

// Centralized analytics parameter keys
object AnalyticsParamKeys {
    // App state keys
    const val IS_REWARDED_READY = "is_rewarded_ready"
    /**
     * No two constants in this object share a value. A new key must keep that rule, or two
     * parameters put into one map would overwrite each other.
     */
    const val IS_INTERSTITIAL_READY = "is_interstitial_ready"
    const val CACHE_RETRY_COUNT = "cache_retry_count"
    const val CACHE_STRATEGY = "cache_strategy"
    /**
     * The MILLISECONDS_SINCE_ keys measure elapsed time from five different starting points: cache
     * first start, cache last start, opportunity, view and last session impression. Each value
     * must go under the key for the point it was measured from.
     */
    const val MILLISECONDS_SINCE_CACHE_LAST_START = "milliseconds_since_cache_last_start"
    const val MILLISECONDS_SINCE_SESSION_LAST_IMPRESSION = "milliseconds_since_session_last_impression"
    const val MILLISECONDS_SINCE_VIEW_START = "milliseconds_since_view_start"
    const val MILLISECONDS_SINCE_CACHE_FIRST_START = "milliseconds_since_cache_first_start"
    const val MILLISECONDS_SINCE_OPPORTUNITY_START = "milliseconds_since_opportunity_start"
    const val CACHE_ATTEMPT_ID = "cache_attempt_id"
    
    // Memory management keys
    const val FREE_MEMORY_MB = "free_memory_mb"
    const val MEMORY_THRESHOLD_MB = "memory_threshold_mb"
    const val ADS_CLEARED_COUNT = "ads_cleared_count"
    
    // Ad analytics keys
    const val PLATFORM = "platform"
    const val APP_KEY = "app_key"
    const val APP_VERSION = "app_version"
    const val SDK_VERSION = "sdk_version"
    const val PLAYER_ID = "player_id"
    const val RUNTIME_ID = "runtime_id"
    const val TEST_MODE = "test_mode"
    const val AD_NETWORK_NAME = "ad_network_name"
    const val AD_NETWORK_VERSION = "ad_network_version"
    const val MEDIATION = "mediation"
    const val MEDIATION_SDK_VERSION = "mediation_sdk_version"
    const val PLACEMENT = "placement"
    const val PLACEMENT_AD_TYPE = "placement_ad_type"
    const val TYPE = "type"
    /**
     * The constant name differs from its value. AD_UNIT writes "provider_placement_id", which is
     * the key AdsViewParams uses for its adUnit field.
     */
    const val AD_UNIT = "provider_placement_id"
    const val REVENUE = "revenue"
    const val OPPORTUNITY_ID = "opportunity_id"
    const val TIMESTAMP = "timestamp"
    const val CONFIG_SIZE = "config_size"
    const val FETCH_DURATION = "fetch_duration"
    const val INIT_DURATION = "init_duration"
    const val SUCCESS = "success"
    const val CONFIG_SOURCE = "config_source"
    const val ERROR_CODE = "error_code"
    const val ERROR_DESCRIPTION = "error_description"
    
    // Ad network specific keys
    const val PROVIDER = "provider"
    /**
     * Rewarded and interstitial each have their own network-name and revenue keys, separate from
     * the generic PROVIDER and REVENUE. Values for both formats can therefore sit in one map.
     */
    const val REWARDED_AD_NETWORK = "rewarded_ad_network_name"
    const val REWARDED_REVENUE = "rewarded_revenue"

    const val INTERSTITIAL_AD_NETWORK = "interstitial_ad_network_name"
    const val INTERSTITIAL_REVENUE = "interstitial_revenue"
    
    // MAX specific keys
    const val MAX_REVENUE = "max_revenue"
    const val MAX_AD_UNIT_ID = "max_ad_unit_id"
    const val MAX_NETWORK_NAME = "max_network_name"
    const val MAX_PLACEMENT = "max_placement"
    const val MAX_CREATIVE_ID = "max_creative_id"
    const val MAX_DSP_NAME = "max_dsp_name"
    const val MAX_FORMAT = "max_format"
    const val MAX_NETWORK_PLACEMENT = "max_network_placement"
    const val MAX_REVENUE_PRECISION = "max_revenue_precision"

    // LP specific keys
    const val LP_REVENUE = "lp_revenue"
    const val LP_AD_FORMAT = "lp_ad_format"
    const val LP_PLACEMENT_NAME = "lp_placement_name"
    const val LP_AD_UNIT_NAME = "lp_ad_unit_name"
    const val LP_CREATIVE_ID = "lp_creative_id"
    const val LP_INSTANCE_ID = "lp_instance_id"
    const val LP_INSTANCE_NAME = "lp_instance_name"
    const val LP_PRECISION = "lp_precision"
    const val LP_SEGMENT_NAME = "lp_segment_name"
    const val LP_AD_NETWORK = "lp_ad_network"
    const val LP_AD_SIZE = "lp_ad_size"
    const val LP_AB = "lp_ab"
    const val LP_COUNTRY = "lp_country"
    const val LP_ENCRYPTED_CPM = "lp_encrypted_cpm"
    const val LP_CONVERSION_VALUE = "lp_conversion_value"
    const val LP_AD_ID = "lp_ad_id"
    const val LP_AUCTION_ID = "lp_auction_id"

    // Swap configuration keys
    const val SWAP_PERCENTAGE_THRESHOLD = "swap_percentage_threshold"
    const val SWAP_FIXED_THRESHOLD = "swap_fixed_threshold"
    const val SWAP_CONFIG_MODE = "swap_config_mode"
    const val SWAP_STATE = "swap_state"
}
