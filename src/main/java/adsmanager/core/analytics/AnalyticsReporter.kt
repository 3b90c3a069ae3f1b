/*
 * Turns each ad lifecycle callback into a named analytics event and sends it to the platform.
 * Every public method builds an AnalyticsEvents object from its arguments and passes that object's
 * name and parameters to sendAnalyticsEvent. That method adds shared fields through enrichParams,
 * turns every value into a string for the platform wrapper, logs the event, and records the
 * unconverted map in the shared debug store. The only state kept across calls is the per-instance
 * runtime id and the mediation adapter. The adapter is null until setMediationAdapter runs, so
 * events sent before then carry no mediation fields.
 */
package adsmanager.core.analytics

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.PlatformWrapper
import adsmanager.core.configuration.MediationId
import adsmanager.core.internal.AdViewRequest
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.IMemoryMonitor
import adsmanager.core.utils.safeFatalError

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.UUID

/**
 * Needs a platform wrapper to deliver events and a memory monitor, which is read once per event
 * for the free-memory field.
 */
class AnalyticsReporter(
    private val platformWrapper: PlatformWrapper,
    private val memoryMonitor: IMemoryMonitor,
) : IAnalyticsReporter {
    /**
     * Random for each reporter instance and attached to every event as runtime_id, so all events
     * from one instance share it and a new instance gets a new value.
     */
    val runtimeId: UUID = UUID.randomUUID()
    /**
     * Read on each send; it stays null until set, and replacing it changes the mediation fields of
     * later events only.
     */
    var activeMediationAdapter: IWildMediationAdapter? = null

    override fun setMediationAdapter(adapter: IWildMediationAdapter) {
        activeMediationAdapter = adapter
    }

    override fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.StartAutoRefresh(opportunity)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.PauseAutoRefresh(opportunity)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError) {
        val event = AnalyticsEvents.Banner.CacheFail(opportunity, error)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo) {
        val event = AnalyticsEvents.Banner.CacheSuccess(opportunity, adInfo)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun cacheStart(request: CacheRequest) {
        val event = AnalyticsEvents.Cache.Start(request)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo) {
        val provider = request.provider
        // A null or empty provider is reported through Crashlytics and then replaced by "notKnown"
        // on the caller's request object itself, so both the event and any later use of that
        // request see the placeholder.
        if (provider.isNullOrEmpty()) {
            FirebaseCrashlytics.getInstance().safeFatalError("cacheSuccess with Invalid provider $request")
            request.provider = "notKnown"
        }
        // Only the revenue from adInfo goes into the success event.
        val event = AnalyticsEvents.Cache.Success(request, adInfo.revenue)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun cacheFail(request: CacheRequest, error: AdError) {
        val event = AnalyticsEvents.Cache.Fail(request, error)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun cacheSkip(mediation: MediationId, adType: AdType, error: AdError, retryCount: Int) {
        // A skip has no request, so the common parameters are built from the mediation id string
        // and the ad type alone, with the other two fields set to null.
        val event = AnalyticsEvents.Cache.Skip(
            AdsCommonParams(mediation.toString(), adType, null, null),
            error,
            retryCount,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun viewStart(
        request: AdViewRequest,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
        swapParams: AdSwapParams?,
    ) {
        // The view parameters combine the request's placement and placement ad type with the
        // network, unit id, revenue, mediation and ad type from adInfo; the opportunity id is
        // passed as a string.
        val adsViewParam = AdsViewParams(
            request.placementName,
            request.placementAdType,
            adInfo.adNetwork,
            adInfo.adUnitId,
            adInfo.revenue,
            adInfo.mediationId.toString(),
            request.opportunityId.toString(),
            adInfo.adType
        )
        val event = AnalyticsEvents.View.Start(
            adsViewParam,
            adInfo,
            millisecondsSinceSessionLastImpression,
            swapParams
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerViewStart(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
    ) {
        // Same parameter shape as viewStart, but placement, ad type (always BANNER here) and
        // opportunity id come from the banner opportunity.
        val adsViewParam = AdsViewParams(
            opportunity.placementName,
            opportunity.adType,
            adInfo.adNetwork,
            adInfo.adUnitId,
            adInfo.revenue,
            adInfo.mediationId.toString(),
            opportunity.id.toString(),
            adInfo.adType
        )
        // Banners pass no swap parameters.
        val event = AnalyticsEvents.View.Start(
            adsViewParam,
            adInfo,
            millisecondsSinceSessionLastImpression,
            null
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo) {
        val adsViewParam = AdsViewParams(
            opportunity.placementName,
            opportunity.adType,
            adInfo.adNetwork,
            adInfo.adUnitId,
            adInfo.revenue,
            adInfo.mediationId.toString(),
            opportunity.id.toString(),
            adInfo.adType
        )
        // Fail and click events reuse the same view parameters, and the error and adInfo are
        // passed to the event alongside them.
        val event = AnalyticsEvents.View.Fail(adsViewParam, error, adInfo)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun viewClick(request: AdViewRequest, adInfo: WildAdInfo) {
        val adsViewParam = AdsViewParams(
            request.placementName,
            request.placementAdType,
            adInfo.adNetwork,
            adInfo.adUnitId,
            adInfo.revenue,
            adInfo.mediationId.toString(),
            request.opportunityId.toString(),
            adInfo.adType
        )
        val event = AnalyticsEvents.View.Click(adsViewParam, adInfo)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo) {
        val adsViewParam = AdsViewParams(
            opportunity.placementName,
            opportunity.adType,
            adInfo.adNetwork,
            adInfo.adUnitId,
            adInfo.revenue,
            adInfo.mediationId.toString(),
            opportunity.id.toString(),
            adInfo.adType
        )
        val event = AnalyticsEvents.View.Click(adsViewParam, adInfo)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun viewClose(request: AdViewRequest, adInfo: WildAdInfo) {
        // Unlike viewClick, the close event takes the request and adInfo directly rather than
        // prebuilt view parameters.
        val event = AnalyticsEvents.View.Close(request, adInfo)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun viewOpportunity(adType: AdType, placement: String, opportunityId: UUID) {
        val event = AnalyticsEvents.View.Opportunity(
            adType.getStringValue(),
            placement,
            opportunityId
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun viewOpportunityFail(
        adType: AdType,
        placement: String,
        opportunityId: UUID,
        error: AdError,
        swapParams: AdSwapParams?,
    ) {
        val event = AnalyticsEvents.View.OpportunityFail(
            adType.getStringValue(),
            placement,
            opportunityId,
            error,
            swapParams
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun rewardedButtonViewOpportunity(placement: String, opportunityId: UUID) {
        val event = AnalyticsEvents.RewardedButtonView.Opportunity(
            placement,
            opportunityId
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun rewardedButtonViewStart(placement: String, opportunityId: UUID) {
        val event = AnalyticsEvents.RewardedButtonView.Start(
            placement,
            opportunityId
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun rewardedButtonViewFail(placement: String, opportunityId: UUID, error: AdError) {
        val event = AnalyticsEvents.RewardedButtonView.Fail(
            placement,
            opportunityId,
            error
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun initializationStart(mediationId: String, sdkVersion: String) {
        val event = AnalyticsEvents.Initialization.Start(mediationId, sdkVersion)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun initializationSuccess(mediationId: String, sdkVersion: String) {
        val event = AnalyticsEvents.Initialization.Success(mediationId, sdkVersion)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun initializationFail(mediationId: String, sdkVersion: String, error: AdError) {
        val event = AnalyticsEvents.Initialization.Fail(mediationId, sdkVersion, error)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    /**
     * Not part of IAnalyticsReporter, so callers need the concrete type; the throwable is reduced
     * to its class's simple name and its message, and no stack trace is sent.
     */
    fun webViewPreloadFail(mediationId: String, sdkVersion: String, error: Throwable) {
        val event = AnalyticsEvents.Initialization.WebViewPreloadFail(
            mediationId,
            sdkVersion,
            error::class.java.simpleName ?: "Unknown",
            error.message
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.ViewOpportunityStart(opportunity)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.ViewOpportunityStop(opportunity)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    private fun sendAnalyticsEvent(eventName: String, parameters: Map<String, Any>) {
        // Enrichment runs first, so the shared fields go through the same string conversion as the
        // event's own values.
        val enrichedParams = enrichParams(parameters)

        // Every value becomes a string, numbers included through toString, so the platform wrapper
        // only ever receives a Map<String, String>.
        val convertedParams = enrichedParams.mapValues { (_, value) ->
            when (value) {
                is String -> value
                is Number -> value.toString()
                else -> value.toString()
            }
        }

        platformWrapper.sendAnalyticsEvent(eventName, convertedParams)
        Log.d(
            "[WILDADSSDK] Analytics",
            "🔧 Sending analytics event: $eventName with parameters: $convertedParams"
        )

        // The debug store gets enrichedParams rather than convertedParams, so it keeps each value
        // in its original type.
        DebugAnalyticsEventStore.shared.addEvent(
            DebugAnalyticsEvent(
                eventName = eventName,
                parameters = enrichedParams
            )
        )
    }

    private fun enrichParams(parameters: Map<String, Any>): Map<String, Any> {
        // Works on a copy, so the event's own parameter map is left unchanged; keys set below
        // overwrite any event parameter with the same name.
        val enrichedParams = parameters.toMutableMap()

        enrichedParams["runtime_id"] = runtimeId.toString()
        // A fixed string, separate from the sdkVersion arguments that the initialization events
        // carry.
        enrichedParams["sdk_version"] = "1.4.3"

        // Both mediation keys are added together, and only once an adapter has been set.
        activeMediationAdapter?.let { adapter ->
            enrichedParams["mediation_sdk_version"] = adapter.version
            enrichedParams["mediation"] = adapter.id.toString()
        }

        // Queried on every event, so the value reflects memory at the time of sending.
        enrichedParams["free_memory_mb"] = memoryMonitor.getDeviceFreeMemoryMB()

        return enrichedParams
    }
}
