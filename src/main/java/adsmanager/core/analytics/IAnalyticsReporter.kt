/*
 * Declares the analytics callbacks that an ads pipeline reports through, grouped by stage:
 * initialization, caching, banner refresh and visibility, ad views, and rewarded buttons. Each
 * method reports one event and returns nothing, so callers get no feedback on delivery. Banner
 * methods take a BannerViewOpportunity, whose id serves as the opportunity id in banner view
 * events. The other view methods take an AdViewRequest or an explicit opportunity UUID.
 */
package adsmanager.core.analytics

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.internal.AdViewRequest
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo

import java.util.UUID

interface IAnalyticsReporter {
    /**
     * In AnalyticsReporter, the adapter only adds mediation fields to events sent after this call.
     */
    fun setMediationAdapter(adapter: IWildMediationAdapter)

    fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError)
    fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)
    fun cacheStart(request: CacheRequest)
    fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo)
    fun cacheFail(request: CacheRequest, error: AdError)
    /**
     * Takes no CacheRequest, only the mediation id, the ad type, the error and the retry count.
     */
    fun cacheSkip(mediation: MediationId, adType: AdType, error: AdError, retryCount: Int)

    fun viewStart(
        request: AdViewRequest,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
        swapParams: AdSwapParams?,
    )

    fun bannerViewStart(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
    )

    fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo)
    fun viewClick(request: AdViewRequest, adInfo: WildAdInfo)
    fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)
    fun viewClose(request: AdViewRequest, adInfo: WildAdInfo)

    fun viewOpportunity(adType: AdType, placement: String, opportunityId: UUID)
    /**
     * Identified by ad type, placement and opportunity UUID rather than by a request, like
     * viewOpportunity.
     */
    fun viewOpportunityFail(adType: AdType, placement: String, opportunityId: UUID, error: AdError, swapParams: AdSwapParams?)

    fun rewardedButtonViewOpportunity(placement: String, opportunityId: UUID)
    fun rewardedButtonViewStart(placement: String, opportunityId: UUID)
    fun rewardedButtonViewFail(placement: String, opportunityId: UUID, error: AdError)

    fun initializationStart(mediationId: String, sdkVersion: String)
    fun initializationSuccess(mediationId: String, sdkVersion: String)
    fun initializationFail(mediationId: String, sdkVersion: String, error: AdError)

    fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity)
}
