/*
 * Shows a cached ad for one ad type and location by trying the merged waterfall entries in order
 * until one displays, and records why when none does. `invoke` merges entries on the IO scheduler
 * and builds the per-attempt identifiers. `displayIfAdTypeEnabled` runs the policy and emptiness
 * gate in `canDisplay` before it subscribes to `doDisplay`. `doDisplay` chains each entry's show
 * stream and stops at the first closed view or when a configured timeout fires. A failure reason
 * is derived from the collected events. Real-time-bidding entries that were not cached also send a
 * separate impression notification to the exchange, and the display does not wait for it.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.ShowWaterfallDefinition
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.events.DisplayTracker
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableService
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.events.ViewEventContext
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheContext
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.domain.waterfalls.MergedCachedEntries
import com.brirarix.libs.ads.core.domain.waterfalls.MergedEntry
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import com.brirarix.libs.ads.core.utils.RxUtils.runOnIOReturnsOnIO
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable
import java.util.concurrent.TimeUnit

/**
 * Keeps no mutable state of its own: the opportunity id, cache context, stopwatch and auction
 * routine id are created for each display attempt and passed down explicitly.
 */
class DisplayCacheableAd(
  internal val adType: AdType,
  internal val auction: Auction?,
  internal val uuidGenerator: UUIDGenerator,
  internal val timer: Timer,
  private val exchangeService: ExchangeService,
  internal val getAdsConfig: GetAdsConfig,
  private val internetConnectionService: InternetConnectionService,
  internal val sessionService: SessionService,
  private val deviceInfoService: DeviceInfoService,
  private val policyComplianceService: PolicyComplianceService,
  private val mergeWaterfallService: MergeWaterfallService,
  internal val cacheRoutineStatusRepo: CacheRoutineStatusRepository,
  private val regulationConsentService: RegulationConsentService,
  internal val auctionRoutinesRepository: AuctionRoutinesRepository,
  internal val noAdAvailableService: NoAdAvailableService,
  internal val displayTracker: DisplayTracker
) {

  internal val logger = Logger(DisplayCacheableAd::class, LoggingPackage.DISPLAY)

  /**
   * The merge runs inside fromCallable, so nothing happens until subscription. The Boolean outcome
   * is dropped by toCompletable, so callers see only completion or an error. Display failures
   * reach callers only through displayTracker events.
   */
  operator fun invoke(
    location: String,
    showWaterfallDefinition: ShowWaterfallDefinition
  ): Completable = Single
    .fromCallable { mergeWaterfallService.mergeEntries(adType, location) }
    .runOnIOReturnsOnIO()
    .flatMapCompletable { mergedCachedEntries: MergedCachedEntries ->
      val cacheContext = cacheRoutineStatusRepo.getCacheContext(adType, location)
      // One fresh id per call is shared by every tracking event and by the impression notification
      // of this display attempt.
      val opportunityId = uuidGenerator.generate()
      val auctionRoutineId = auctionRoutinesRepository.getAuctionRoutineId(adType, location)

      displayIfAdTypeEnabled(
        mergedCachedEntries, cacheContext, opportunityId, location,
        auctionRoutineId, showWaterfallDefinition
      )
        .toCompletable()
    }

  /**
   * Emits false without subscribing to doDisplay when canDisplay rejects. Otherwise it emits
   * doDisplay's result, which is true only when some entry emitted viewSuccess.
   */
  internal fun displayIfAdTypeEnabled(
    mergedCachedEntries: MergedCachedEntries,
    cacheContext: CacheContext,
    opportunityId: String,
    location: String,
    auctionRoutineId: String,
    showWaterfallDefinition: ShowWaterfallDefinition
  ): Single<Boolean> = Single.fromCallable {
    // Running the gate inside fromCallable delays its tracking side effects until subscription and
    // turns any thrown exception into an error of the Single.
    this.canDisplay(mergedCachedEntries, cacheContext, opportunityId, location, auctionRoutineId)
  }
    .flatMap { adTypeIsEnabled ->
      if (adTypeIsEnabled) {
        this.doDisplay(
          opportunityId, location, mergedCachedEntries,
          cacheContext, auctionRoutineId, showWaterfallDefinition
        )
      } else {
        Single.just(false)
      }
    }

  /**
   * Checks two gates in order, policy first and then an empty merge. A failing gate tracks exactly
   * one display-failed event and returns false, so a policy rejection is never also reported as an
   * empty waterfall.
   */
  private fun canDisplay(
    mergedCachedEntries: MergedCachedEntries,
    cacheContext: CacheContext,
    opportunityId: String,
    location: String,
    auctionRoutineId: String
  ): Boolean {

    val originalWaterfall = mergedCachedEntries.originalWaterfall

    val adTypeIsEnabled = policyComplianceService.adsEnabled(originalWaterfall.adType, location)
    // Any result other than ShowAdPolicyReject counts as allowed. The reject carries its own
    // failure reason, which still passes through getReasonWhenNoAdAvailable.
    if (adTypeIsEnabled is ShowAdPolicyReject) {

      displayTracker.trackDisplayFailed(
        reason = getReasonWhenNoAdAvailable(originalWaterfall, adTypeIsEnabled.displayFailedReason),
        waterfall = originalWaterfall,
        opportunityId = opportunityId,
        location = location,
        cacheContext = cacheContext,
        eventAttribute = mergedCachedEntries.toEventAttribute(),
        minTimeBetweenOpportunities = getAdsConfig().getMinTimeBetweenOpportunitiesInMilliseconds(),
        auctionRoutineId = auctionRoutineId,
        timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
      )

      return false
    }

    // A merge counts as empty either when it has no entries or when it carries a reason, even if
    // entries exist.
    if (mergedCachedEntries.isEmpty || mergedCachedEntries.reasonForEmpty != null) {

      val reasonForEmpty = mergedCachedEntries.reasonForEmpty
      // The first matching case wins. A merge reason that outranks offline comes first, then no
      // network, then NO_AD_AVAILABLE when RTB is on, else EMPTY_WATERFALL. Example: no entries,
      // no merge reason, network up, RTB off gives EMPTY_WATERFALL.
      val reason = when {
        reasonForEmpty != null && mergedCachedEntries.hasHigherPriorityThanNoInternetConnection() ->
          reasonForEmpty
        !internetConnectionService.isNetworkAvailable ->
          DisplayFailedReason.NO_INTERNET_CONNECTION
        getAdsConfig().isRtbEnabled ->
          DisplayFailedReason.NO_AD_AVAILABLE
        else ->
          DisplayFailedReason.EMPTY_WATERFALL
      }
      displayTracker.trackDisplayFailed(
        reason = getReasonWhenNoAdAvailable(originalWaterfall, reason),
        waterfall = originalWaterfall,
        opportunityId = opportunityId,
        location = location,
        cacheContext = cacheContext,
        eventAttribute = mergedCachedEntries.toEventAttribute(),
        minTimeBetweenOpportunities = getAdsConfig().getMinTimeBetweenOpportunitiesInMilliseconds(),
        auctionRoutineId = auctionRoutineId,
        timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
      )

      return false
    }
    return true
  }

  private fun doDisplay(
    opportunityId: String,
    location: String,
    mergedCachedEntries: MergedCachedEntries,
    cacheContext: CacheContext,
    auctionRoutineId: String,
    showWaterfallDefinition: ShowWaterfallDefinition
  ): Single<Boolean> {

    // Started when doDisplay is called, so every elapsed time reported below, and the timeout's,
    // is measured from the start of the whole waterfall rather than from each entry.
    val stopWatch = timer.createStopwatch().start()

    val cacheContextId = cacheContext.identifier

    // concatMap shows entries one at a time in list order, and the next entry starts only after
    // the previous show stream completes. takeUntil ends everything when the timer fires, and that
    // timer bounds the whole waterfall. takeWhile ends the stream at the first viewClosed without
    // keeping it. If the collected events include viewSuccess, the filter empties the Maybe and
    // toSingle supplies true; otherwise a failure is tracked and false is emitted.
    return mergedCachedEntries.entries.toObservable()
      .concatMap { mergedEntry ->

        val cached: Boolean = mergedEntry.isCached
        val providerId = mergedEntry.originalWaterfallEntry.providerId

        // The position is taken with indexOf, so of two equal entries both report the first one's
        // index.
        val viewEventContext = ViewEventContext(
          mergedCachedEntries.originalWaterfall, opportunityId,
          sessionService.get().sessionId, ProviderType.regular,
          providerId, mergedCachedEntries.entries.indexOf(mergedEntry), "",
          cacheContext.theLastVisitedPosition, location,
          cacheContextId, auctionRoutineId, showWaterfallDefinition.adView
        )

        // Only RTB entries that were not already cached notify the exchange. The notification
        // starts before show and runs regardless of the show's result.
        if (mergedEntry.originalWaterfallEntry.isRealTimeBidding && !cached) {
          notifyImpression(mergedEntry, opportunityId)
        }

        // doOnSubscribe records this entry as the type's last view request when its show begins,
        // and the timeout branch reads that record back. onErrorReturn turns a provider error into
        // an event, so one failing entry does not end the waterfall and concatMap moves on to the
        // next.
        mergedEntry.show(showWaterfallDefinition.adView, location)
          .doOnSubscribe { sessionService.updateAdTypeLastAdViewRequest(adType, viewEventContext) }
          .doOnNext { event ->
            displayTracker.trackDisplayEvent(
              event,
              viewEventContext,
              stopWatch.elapsed(TimeUnit.MILLISECONDS),
              ""
            )
          }
          .onErrorReturn { e ->
            logger.error("Error linked to the entry= $mergedEntry", mapOf("providerUniversalId" to providerId), e)
            AdShowEvent.fromError(e)
          }
      }
      .takeUntil(
        /* Wait at most getAdsConfig().maxWaitForViewClose() milliseconds for the view to close */
        Observable.timer(
          getAdsConfig().maxWaitForViewClose(mergedCachedEntries.originalWaterfall.adType, location),
          TimeUnit.MILLISECONDS
        )
          .map { AdShowEvent.viewClosed() }
          .doOnNext {
            // On timeout the context of the last recorded view request is reused. If none exists,
            // a placeholder with unknown session and provider and position -1 is tracked instead.
            val viewEventContext = sessionService.get()
              .adLastViewRequest[mergedCachedEntries.originalWaterfall.adType]
              ?.viewEventContext ?: ViewEventContext(
              mergedCachedEntries.originalWaterfall,
              opportunityId,
              "unknown",
              ProviderType.regular,
              "unknown",
              -1,
              "",
              cacheContext.theLastVisitedPosition,
              location,
              cacheContextId,
              auctionRoutineId,
              showWaterfallDefinition.adView
            )
            // The mapped viewClosed value is only used for tracking here, because takeUntil
            // completes the stream without emitting it.
            displayTracker.trackDisplayEvent(
              AdShowEvent.viewClosed(),
              viewEventContext,
              stopWatch.elapsed(TimeUnit.MILLISECONDS),
              "waitForViewCloseTimeout"
            )
          }
      )
      .takeWhile { event -> event != AdShowEvent.viewClosed() }
      .toList()
      .filter { events -> !events.contains(AdShowEvent.viewSuccess()) }
      .flatMap { events ->
        displayTracker.trackDisplayFailed(
          reason = getReasonWhenNoAdAvailable(mergedCachedEntries.originalWaterfall, detectFailedReason(events)),
          waterfall = mergedCachedEntries.originalWaterfall,
          opportunityId = opportunityId,
          location = location,
          cacheContext = cacheContext,
          eventAttribute = mergedCachedEntries.toEventAttribute(),
          minTimeBetweenOpportunities = getAdsConfig().getMinTimeBetweenOpportunitiesInMilliseconds(),
          auctionRoutineId = auctionRoutineId,
          timeSinceLastOpportunity = noAdAvailableService.getTimeSinceLastOpportunity(adType)
        )
        // The reason comes from the events collected up to the stop point, so a timeout before any
        // view request is classified like an empty run.
        Maybe.just(false)
      }
      .doOnComplete { stopWatch.stop() }
      .toSingle(true)
  }

  /**
   * Only NO_AD_AVAILABLE is rewritten. When the service says this ad type should be marked, it is
   * marked and kept; otherwise it becomes ALREADY_REQUESTED_AD. Because marking happens while the
   * reason is computed, each call can change the answer of later calls for the same ad type.
   */
  internal fun getReasonWhenNoAdAvailable(
    waterfall: Waterfall,
    reason: DisplayFailedReason
  ): DisplayFailedReason = if (reason == DisplayFailedReason.NO_AD_AVAILABLE) {
    if (noAdAvailableService.shouldBeMarkedAsNoAdAvailable(waterfall.adType)) {
      noAdAvailableService.markNoAdAvailableOccurred(waterfall.adType)
      DisplayFailedReason.NO_AD_AVAILABLE
    } else {
      DisplayFailedReason.ALREADY_REQUESTED_AD
    }
  } else {
    reason
  }

  /**
   * Precondition: an entry flagged as real-time bidding must be a
   * RealTimeBiddingWaterfallDefinition, or the cast throws. Non-RTB entries give an empty string.
   */
  internal fun getAuctionId(mergedEntry: MergedEntry): String {
    return if (mergedEntry.originalWaterfallEntry.isRealTimeBidding) {
      (mergedEntry.originalWaterfallEntry as RealTimeBiddingWaterfallDefinition).auctionId
    } else ""
  }

  /**
   * Follows the same RTB flag and cast rule as getAuctionId, but reads the impression payload.
   */
  private fun getImpressionPayload(mergedEntry: MergedEntry): String {
    return if (mergedEntry.originalWaterfallEntry.isRealTimeBidding) {
      (mergedEntry.originalWaterfallEntry as RealTimeBiddingWaterfallDefinition).impressionPayload
    } else ""
  }

  internal fun detectFailedReason(events: List<AdShowEvent>): DisplayFailedReason {
    // No viewRequest event means no entry got as far as requesting a view, so the failure is put
    // down to connectivity or a lack of ads. Example: events [error, error] with network up give
    // NO_AD_AVAILABLE.
    return if (!events.contains(AdShowEvent.viewRequest())) {
      if (!internetConnectionService.isNetworkAvailable) {
        DisplayFailedReason.NO_INTERNET_CONNECTION
      } else {
        DisplayFailedReason.NO_AD_AVAILABLE
      }
    } else {
      // Once a view was requested, the failure is attributed to the ad network for each ad type.
      // Banner has no specific code and maps to UNKNOWN_REASON.
      when (adType) {
        AdType.NATIVE -> DisplayFailedReason.NATIVE_ADNET_ERROR
        AdType.BANNER -> DisplayFailedReason.UNKNOWN_REASON
        AdType.INTERSTITIAL -> DisplayFailedReason.INTERSTITIAL_ADNET_ERROR
        AdType.REWARDED_VIDEO -> DisplayFailedReason.REWARDED_VIDEO_ADNET_ERROR
      }
    }
  }

  /**
   * Sends the notification in the background. The subscription is added to the shared RxUtils
   * subscriptions rather than returned, so display never waits for it, and errors are only logged.
   */
  internal fun notifyImpression(mergedEntry: MergedEntry, opportunityId: String) {
    RxUtils.addToSubscriptions(
      deviceInfoService.get()
        .flatMapCompletable { deviceInfo ->
          val sessionInfo = sessionService.get()
          // Config and session are read once, after device info arrives, so every request field
          // comes from the same snapshot.
          val adsConfig = getAdsConfig()

          exchangeService.notifyImpression(
            NotificationRequest(
              auctionId = getAuctionId(mergedEntry),
              publisherId = adsConfig.publisherId,
              applicationId = adsConfig.applicationId,
              sdkProvider = adsConfig.sdkProvider,
              libVersion = deviceInfo.sdkVersion,
              platform = Platform.Android,
              providerUniversalId = mergedEntry.originalWaterfallEntry.providerId,
              adType = adType,
              opportunityId = opportunityId,
              timeStamp = timer.currentTimeMillis().toString(),
              firstInstallId = sessionInfo.firstInstallId,
              sessionId = sessionInfo.sessionId,
              userType = sessionInfo.userType,
              customSegmentationTags = sessionInfo.customSegmentationTags,
              gdprConsent = regulationConsentService.getGdprConsent(),
              coppaStatus = regulationConsentService.getCoppaStatus(),
              payload = getImpressionPayload(mergedEntry),
              segmentTag = adsConfig.segments.getSegmentForAdType(adType).id,
              appSetId = deviceInfo.appSetId,
              idForAdvertiser = deviceInfo.idForAdvertiser,
              experiments = adsConfig.experiments
            )
          )
        }
        .subscribeBy(
          onError = {
            logger.error("Notify impression to exchange failed", mapOf("type" to LogType.EXCHANGE_ERROR), it)
          },
          onComplete = {
            logger.debug("Notify impression was sent to exchange", mapOf("type" to LogType.EXCHANGE))
          }
        )
    )
  }
}
