/*
 * Builds an Auction for each ad type enabled on the "GLOBAL_GAME_PLACEMENT" placement, hands each
 * to saveAuction, then runs the auctions that getAllAuctions returns, one after another. invoke
 * drives the flow: createAuctions fills the store, and each returned Auction's own invoke
 * Completable is chained in array order. Every injected collaborator is passed unchanged to every
 * Auction, except Waterfalls, which supplies a waterfall per ad type.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import io.reactivex.Completable
import io.reactivex.rxkotlin.toObservable

/**
 * Domain usecase that creates an Auction per each enabled adtype.
 *
 * Auction objects are created anew always.
 */
open class InitializeAuctions(
    private val deviceInfoService: DeviceInfoService,
    private val exchangeService: ExchangeService,
    private val adsConfig: AdsConfig,
    private val providers: Map<String, RealTimeBiddingProviderService>,
    private val timer: Timer,
    private val doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
    private val sessionService: SessionService,
    private val regulationConsentService: RegulationConsentService,
    private val uuidGenerator: UUIDGenerator,
    private val eventBus: EventBus,
    private val policyComplianceService: PolicyComplianceService,
    private val waterfalls: Waterfalls,
    private val auctionRoutinesRepository: AuctionRoutinesRepository,
    private val auctionProvidersExclusionService: AuctionProvidersExclusionService,
    private val saveAuction: SaveAuction,
    private val getAllAuctions: GetAllAuctions,
    private val getBid: GetBid,
    private val saveBid: SaveBid,
    private val existsBid: ExistsBid
) {

    /**
     * Auctions are built and saved as soon as invoke is called, not on subscription; only running
     * them waits for a subscriber. concatMapCompletable starts each auction after the previous one
     * completes, so an error stops the chain. An empty array completes at once.
     */
    operator fun invoke(): Completable {
        return createAuctions()
            .toObservable()
            .concatMapCompletable { it.invoke() }
    }

    protected open fun createAuctions(): Array<Auction> {
        AdType.values().filter {
            // If no ad type is enabled, nothing is saved, and the method still returns whatever
            // the store already holds.
            adsConfig.adTypeEnabled(it, "GLOBAL_GAME_PLACEMENT")
        }.forEach {
            saveAuction(it, createAuction(it))
        }
        // The result comes from the store, not from the auctions built above, so its contents and
        // order are whatever getAllAuctions returns.
        return getAllAuctions()
    }

    /**
     * The waterfall is the only argument that depends on adType; all other services are shared by
     * every auction.
     */
    private fun createAuction(adType: AdType): Auction {
        return Auction(
            adType = adType,
            adsConfig = adsConfig,
            exchangeService = exchangeService,
            deviceInfoService = deviceInfoService,
            providers = providers,
            timer = timer,
            doCacheWaterfallDefinition = doCacheWaterfallDefinition,
            sessionService = sessionService,
            regulationConsentService = regulationConsentService,
            uuidGenerator = uuidGenerator,
            eventBus = eventBus,
            waterfall = waterfalls.getWaterfallFor(adType),
            policyComplianceService = policyComplianceService,
            auctionRoutinesRepository = auctionRoutinesRepository,
            auctionProvidersExclusionService = auctionProvidersExclusionService,
            getBid = getBid,
            existsBid = existsBid,
            saveBid = saveBid
        )
    }
}
