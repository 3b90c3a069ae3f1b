package adsmanager.core.analytics

import adsmanager.core.mediation.WildAdInfo

/**
 * One analytics event: a name and its string parameters.
 */
interface IAnalyticsEvent {
    val name: String
    val parameters: Map<String, String>
}

/**
 * A cache event, built on the common cache parameters.
 */
interface IAdsCacheEvent : IAnalyticsEvent {
    val common: AdsCommonParams
}

/**
 * A view event, built on the view parameters and the shown ad.
 */
interface IAdsViewEvent : IAnalyticsEvent {
    val common: AdsViewParams
    val adInfo: WildAdInfo
}
