/*
 * Map extensions that narrow a name-to-provider map. One keeps the providers whose configured
 * status is ACTIVE, and the other keeps only real-time-bidding providers, cast to that type.
 */
package com.brirarix.libs.ads.core

import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.providers.ProviderService

fun Map<String,ProviderService>.getActiveProviders(adsConfig: AdsConfig): Map<String, ProviderService> {
    return filter { (_, provider) ->
        val (status) = adsConfig.getProviderStatus(provider)
        status == AdsStatus.ACTIVE
    }
}

fun Map<String, ProviderService>.getRealTimeBiddingProviders() =
    filterValues { it is RealTimeBiddingProviderService }
        .mapValues { it.value as RealTimeBiddingProviderService }
