/*
 * Declares callbacks that report outcomes back to the SDK. Two take a CacheRequest, for caching
 * success or failure. Five take an AdViewRequest, for show, failure to show, close, click and
 * reward completion.
 */
package adsmanager.core

import adsmanager.core.internal.AdViewRequest
import adsmanager.core.internal.CacheRequest

/**
 * Class to describe lifecycle events to the overarching SDK.
 */
interface WildlifeAdsInternalDelegate {

    fun didCache(cacheRequest: CacheRequest)

    fun didFailToCache(cacheRequest: CacheRequest)

    fun didShow(viewRequest: AdViewRequest)

    fun didFailToShow(viewRequest: AdViewRequest)

    fun didClose(viewRequest: AdViewRequest)

    fun didClick(viewRequest: AdViewRequest)

    fun didCompleteReward(viewRequest: AdViewRequest)

}
