/*
 * Defines the catalogue of analytics events for the ad lifecycle: SDK initialization and config
 * fetch, ad caching, ad views, rewarded-button views, low-memory cache clearing and banner
 * opportunities. Each event is an immutable data class with a fixed `name` and a `parameters`
 * getter that rebuilds a flat String-to-String map on every read. Cache and view events start from
 * a copy of their shared `common.dictionary` and then add their own keys, so any later `put` or
 * `putAll` replaces an earlier key of the same name. Secondary constructors take a `CacheRequest`
 * or `AdViewRequest` and capture durations at construction time, whereas every `timestamp` key is
 * taken when `parameters` is read.
 */
package adsmanager.core.analytics

import adsmanager.core.AdError
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.internal.AdViewRequest
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.millisecondsSinceStart
import adsmanager.core.mediation.WildAdInfo

/**
 * Pure namespace with no state. The nested objects only group event classes by lifecycle area, and
 * event names are written out by hand in each class.
 */
object AnalyticsEvents {

    /**
     * Initialization events carry no common dictionary. Each one builds its map from its own
     * fields plus a `timestamp` read from the wall clock.
     */
    object Initialization {
        data class Start(
            val mediation: String,
            val sdkVersion: String
        ) : IAnalyticsEvent {
            override val name = "ads:initialization-start"
            /**
             * Because this is a getter, the timestamp is taken on each read rather than when the
             * event was created, so two reads can differ. Data-class `equals` compares only
             * constructor fields, so two equal events can still produce maps with different
             * timestamps.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "mediation_sdk_version" to sdkVersion,
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }

        data class Success(
            val mediation: String,
            val sdkVersion: String
        ) : IAnalyticsEvent {
            override val name = "ads:initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "mediation_sdk_version" to sdkVersion,
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }

        /**
         * The error fields come from `AdError`. A null `message` is reported as "Unknown error",
         * so `error_description` is always present here.
         */
        data class Fail(
            val mediation: String,
            val sdkVersion: String,
            val error: AdError
        ) : IAnalyticsEvent {
            override val name = "ads:initialization-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "mediation_sdk_version" to sdkVersion,
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }

        /**
         * Unlike `Fail`, this event receives the error as plain strings. `errorType` is sent as
         * `error_code`, and the description key may be missing.
         */
        data class WebViewPreloadFail(
            val mediation: String,
            val sdkVersion: String,
            val errorType: String,
            val errorMessage: String?
        ) : IAnalyticsEvent {
            override val name = "ads:webview-preload-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "sdk_version" to sdkVersion,
                    "error_code" to errorType,
                    "timestamp" to System.currentTimeMillis().toString()
                ).apply {
                    // `error_description` is added only for a non-null, non-blank message. For
                    // example, null or "   " leaves the key out rather than sending an empty value
                    // or a fallback text.
                    errorMessage?.takeIf { it.isNotBlank() }?.let {
                        put("error_description", it)
                    }
                }
        }

        /**
         * Records one config fetch attempt, successful or not. `platform` defaults to "android"
         * unless the caller overrides it, and the two nullable fields become optional keys.
         */
        data class ConfigFetch(
            val mediation: String,
            val playerId: String,
            val configSource: String,
            val fetchDuration: Long,
            val success: Boolean,
            val errorReason: String? = null,
            val configSize: Int? = null,
            val platform: String = "android"
        ) : IAnalyticsEvent {
            override val name = "ads:config-fetch"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "player_id" to playerId,
                    "config_source" to configSource,
                    "fetch_duration" to fetchDuration.toString(),
                    "success" to success.toString(),
                    "platform" to platform,
                    "timestamp" to System.currentTimeMillis().toString()
                ).apply {
                    // Only null skips these keys. An empty `errorReason` or a `configSize` of 0 is
                    // still sent. The error reason goes out under `error_description`.
                    errorReason?.let { put("error_description", it) }
                    configSize?.let { put("config_size", it.toString()) }
                }
        }
    }

    /**
     * Cache events implement `IAdsCacheEvent`. Each getter copies `common.dictionary` with
     * `toMutableMap`, so adding keys never modifies the shared dictionary.
     */
    object Cache {
        /**
         * Sent when a cache attempt is skipped. It carries only the error and the retry count,
         * with no attempt id or timing.
         */
        data class Skip(
            override val common: AdsCommonParams,
            val error: AdError,
            val retryCount: Int,
        ) : IAdsCacheEvent {
            override val name = "ads:cache-skip"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_retry_count", retryCount.toString())
                }
        }

        data class Start(
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val strategy: CacheStrategy,
        ) : IAdsCacheEvent {
            override val name = "ads:cache-request"
            /**
             * Builds the common params from a `CacheRequest`. The fourth argument is an empty
             * string here, whereas `Success` passes `cacheRequest.provider` in that position.
             * `attemptId` is stored as its `toString()` form.
             */
            constructor(cacheRequest: CacheRequest) : this(
                common = AdsCommonParams(cacheRequest.mediation, cacheRequest.adType, cacheRequest.adUnitId, ""),
                strategy = cacheRequest.strategy,
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount
            )

            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("cache_strategy", strategy.toString())
                }
        }

        /**
         * Revenue is sent with `Double.toString()`, so a value like 0.0015 appears as "0.0015" and
         * very small values may use exponent notation.
         */
        data class Success(
            val revenue: Double,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val strategy: CacheStrategy,
        ) : IAdsCacheEvent {
            override val name = "ads:cache-success"
            /**
             * Both durations are computed when this constructor runs, so build the event at the
             * moment caching finishes. Example: `startTimestamp` 1000, `lastStartTimestamp` 4000
             * and now 5000 give 4000 ms since first start and 1000 ms since last start. Each
             * duration reads the clock separately, so they can differ by a millisecond.
             */
            constructor(cacheRequest: CacheRequest, revenue: Double) : this(
                revenue = revenue,
                common = AdsCommonParams(
                    cacheRequest.mediation, cacheRequest.adType, cacheRequest.adUnitId, cacheRequest.provider
                ),
                strategy = cacheRequest.strategy,
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                millisecondsSinceFirstStart = (System.currentTimeMillis() - cacheRequest.startTimestamp),
                millisecondsSinceLastStart = (System.currentTimeMillis() - cacheRequest.lastStartTimestamp)
            )

            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("revenue", revenue.toString())
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", strategy.toString())
                }
        }

        data class Fail(
            val error: AdError,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val strategy: CacheStrategy,
        ) : IAdsCacheEvent {
            override val name = "ads:cache-fail"
            /**
             * This constructor mixes positional and named arguments, which Kotlin accepts only
             * while each named argument stays in its own position. Reordering the primary
             * constructor's parameters would break this call, or silently swap values of the same
             * type.
             */
            constructor(
                cacheRequest: CacheRequest,
                error: AdError,
            ) : this(
                error,
                AdsCommonParams(cacheRequest.mediation, cacheRequest.adType, cacheRequest.adUnitId, ""),
                cacheRequest.attemptId.toString(),
                cacheRequest.retryCount,
                millisecondsSinceFirstStart = (System.currentTimeMillis() - cacheRequest.startTimestamp),
                millisecondsSinceLastStart = (System.currentTimeMillis() - cacheRequest.lastStartTimestamp),
                cacheRequest.strategy
            )

            /**
             * Same keys as `Success`, except the error code and description take the place of
             * `revenue`, and the common params carry no provider.
             */
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", strategy.toString())
                }
        }
    }

    /**
     * View events cover one display opportunity. `Opportunity` and `OpportunityFail` build their
     * maps from scratch, while the rest extend `AdsViewParams.dictionary` and add
     * `adInfo.internalParams`.
     */
    object View {
        data class Opportunity(
            val type: String,
            val placement: String,
            val opportunityId: String
        ) : IAnalyticsEvent {
            override val name = "ads:view-opportunity"
            /**
             * Convenience overload that stores the UUID as a string, so both constructors produce
             * the same `opportunity_id` value.
             */
            constructor(type: String, placement: String, opportunityId: java.util.UUID) : this(
                type = type, placement = placement, opportunityId = opportunityId.toString()
            )

            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement_ad_type" to type,
                    "placement" to placement,
                    "opportunity_id" to opportunityId
                )
        }

        data class OpportunityFail(
            val type: String,
            val placement: String,
            val opportunityId: java.util.UUID,
            val error: AdError,
            val swapParams: AdSwapParams?
        ) : IAnalyticsEvent {
            override val name = "ads:view-opportunity-fail"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to type,
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error")
                ).apply {
                    // Swap params are added last, so on a key collision they replace the base keys
                    // such as `placement`.
                    swapParams?.let { putAll(it.analyticsParams()) }
                }
        }

        /**
         * Sent when an ad starts showing. Besides the view params, it carries the time since the
         * session's last impression and optional swap details.
         */
        data class Start(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo,
            val millisecondsSinceSessionLastImpression: Long?,
            val swapParams: AdSwapParams?
        ) : IAdsViewEvent {
            override val name = "ads:view-start"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    // A null interval is still added: Kotlin's `toString()` on null gives the text
                    // "null", so the key is always present.
                    put(
                        "milliseconds_since_session_last_impression",
                        millisecondsSinceSessionLastImpression.toString()
                    )
                    // The ad info keys are added after the common ones and before the swap params.
                    // Each `putAll` replaces earlier keys with the same name, so this order
                    // decides which value wins.
                    putAll(adInfo.internalParams)
                    // A null `swapParams` adds nothing.
                    swapParams?.let { putAll(it.analyticsParams()) }
                }
        }

        /**
         * Adds only the ad info keys to the view params. There is no error or timing here.
         */
        data class Click(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo
        ) : IAdsViewEvent {
            override val name = "ads:view-click"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    putAll(adInfo.internalParams)
                }
        }

        /**
         * The error keys are written before `adInfo.internalParams`, so an ad info key with the
         * same name would replace them.
         */
        data class Fail(
            override val common: AdsViewParams,
            val error: AdError,
            override val adInfo: WildAdInfo
        ) : IAdsViewEvent {
            override val name = "ads:view-fail"
            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    putAll(adInfo.internalParams)
                }
        }

        data class Close(
            override val common: AdsViewParams,
            val millisecondsSinceViewStart: Long,
            override val adInfo: WildAdInfo
        ) : IAdsViewEvent {
            override val name = "ads:view-close"
            /**
             * Builds `AdsViewParams` positionally from the request's placement fields and the ad
             * info. The order of these arguments must match `AdsViewParams`' constructor.
             * `millisecondsSinceViewStart` is captured now through the imported
             * `millisecondsSinceStart()`, so construct the event at the moment the view closes.
             */
            constructor(
                adViewRequest: AdViewRequest,
                adInfo: WildAdInfo,
            ) : this(
                AdsViewParams(
                    adViewRequest.placementName,
                    adViewRequest.placementAdType,
                    adInfo.adNetwork,
                    adInfo.adUnitId,
                    adInfo.revenue,
                    adInfo.mediationId.toString(),
                    adViewRequest.opportunityId.toString(),
                    adInfo.adType
                ),
                millisecondsSinceViewStart = adViewRequest.millisecondsSinceStart(),
                adInfo = adInfo
            )

            override val parameters: Map<String, String>
                get() = common.dictionary.toMutableMap().apply {
                    put("milliseconds_since_view_start", millisecondsSinceViewStart.toString())
                    putAll(adInfo.internalParams)
                }
        }
    }

    /**
     * Rewarded-button events carry only the placement and the opportunity UUID, plus the error on
     * failure. None of them has a timestamp or common dictionary.
     */
    object RewardedButtonView {
        data class Opportunity(
            val placement: String,
            val opportunityId: java.util.UUID
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-opportunity"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString()
                )
        }

        data class Start(
            val placement: String,
            val opportunityId: java.util.UUID
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString()
                )
        }

        /**
         * As in the other fail events, a null error message becomes "Unknown error".
         */
        data class Fail(
            val placement: String,
            val opportunityId: java.util.UUID,
            val error: AdError
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-fail"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error")
                )
        }
    }

    /**
     * Reports one low-memory cache purge. `totalAdsCleared` is passed in separately, and nothing
     * here checks it against the three per-format flags.
     */
    object MemoryManagement {
        data class CacheCleared(
            val freeMemoryMB: Long,
            val thresholdMB: Long,
            val interstitialCleared: Boolean,
            val rewardedCleared: Boolean,
            val bannerCleared: Boolean,
            val totalAdsCleared: Int
        ) : IAnalyticsEvent {
            override val name = "ads:cache-cleared-low-memory"
            /**
             * The free memory and the threshold are sent as whole megabytes, as given by the
             * caller. The timestamp is taken when this getter runs.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "free_memory_mb" to freeMemoryMB.toString(),
                    "memory_threshold_mb" to thresholdMB.toString(),
                    "ads_cleared_count" to totalAdsCleared.toString(),
                    "interstitial_cleared" to interstitialCleared.toString(),
                    "rewarded_cleared" to rewardedCleared.toString(),
                    "banner_cleared" to bannerCleared.toString(),
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }
    }

    /**
     * Banner events read `placementName` and `id` from a `BannerViewOpportunity`, so events for
     * the same opportunity share one `opportunity_id`.
     */
    object Banner {
        data class ViewOpportunityStart(
            val opportunity: BannerViewOpportunity
        ) : IAnalyticsEvent {
            override val name = "ads:banner-view-opportunity-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString()
                )
        }

        data class ViewOpportunityStop(
            val opportunity: BannerViewOpportunity
        ) : IAnalyticsEvent {
            override val name = "ads:banner-view-opportunity-stop"
            /**
             * Unlike `View.Close`, the elapsed time is computed each time `parameters` is read,
             * not when the event is built. A delayed read reports a longer duration.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "milliseconds_since_opportunity_start" to opportunity.millisecondsSinceStart().toString()
                )
        }

        data class StartAutoRefresh(
            val opportunity: BannerViewOpportunity
        ) : IAnalyticsEvent {
            override val name = "ads:banner-start-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString()
                )
        }

        data class PauseAutoRefresh(
            val opportunity: BannerViewOpportunity
        ) : IAnalyticsEvent {
            override val name = "ads:banner-pause-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString()
                )
        }

        /**
         * The ad info keys are appended after `placement` and `opportunity_id`, so a colliding key
         * in `internalParams` would replace them. A mutable map is needed for that `putAll`.
         */
        data class CacheSuccess(
            val opportunity: BannerViewOpportunity,
            val adInfo: WildAdInfo,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-cache-success"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString()
                ).apply {
                    putAll(adInfo.internalParams)
                }
        }

        /**
         * Carries the opportunity and the error only, with no ad info, because no ad was loaded.
         */
        data class CacheFail(
            val opportunity: BannerViewOpportunity,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name = "ads:banner-cache-fail"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error")
                )
        }
    }

}
