/*
 * Decides whether an ad of a given type may be shown at a location, returning ShowAdPolicySuccess
 * or a ShowAdPolicyReject that carries a DisplayFailedReason specific to the ad type. shouldShowAd
 * first runs the adsEnabled checks (global and per-type switches, first session, session capping,
 * paying users). It then checks the time since the last display against the configured minimum and
 * requires 5000 ms since the last view request. Each check reads the current config through
 * getAdsConfig and the current session through sessionService, and the first check that fails
 * decides the reason.
 */
package com.brirarix.libs.ads.core.infrastructure.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType.PAYING_USER_USER_TYPE
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason.*
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.MaxImpressions
import com.brirarix.libs.ads.core.domain.configuration.MinIntervalBetweenDisplays
import com.brirarix.libs.ads.core.domain.policies.AdsEnablePolicy
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicy
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyResult
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicySuccess
import com.brirarix.libs.ads.core.domain.session.LastViewRequest
import com.brirarix.libs.ads.core.domain.session.SessionInfo
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.ShownInformation
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import java.util.concurrent.TimeUnit

/**
 * Serves both policy interfaces: adsEnabled alone answers AdsEnablePolicy, and shouldShowAd adds
 * the timing checks on top of it for ShowAdPolicy.
 */
class AdsDisabledPolicy(
    private val sessionService: SessionService,
    private val timer: Timer,
    private val getAdsConfig: GetAdsConfig)
    : AdsEnablePolicy, ShowAdPolicy {

    private val log = Logger(this::class, LoggingPackage.POLICIES)

    override fun shouldShowAd(adType: AdType, isRTBProvider: Boolean, location: String): ShowAdPolicyResult {
        // The return inside apply leaves shouldShowAd itself, so a reject from adsEnabled is
        // passed on unchanged and the interval checks are skipped.
        adsEnabled(adType, location).apply {
            if (this is ShowAdPolicyReject) return this
        }

        if (!(satisfiesDisplayMinInterval(adType, location))) {
            log.debug("min interval not satisfied", mapOf("type" to LogType.POLICY, "adType" to adType))
            return ShowAdPolicyReject(getMinIntervalReason(adType))
        }

        // This check reports ALREADY_SHOWING_AD for every ad type, unlike the other rejects, which
        // are mapped per type.
        if (!(satisfiesViewRequestsMinInterval(adType))) {
            log.debug("min interval between view-request not satisfied", mapOf("type" to LogType.POLICY, "adType" to adType))
            return ShowAdPolicyReject(ALREADY_SHOWING_AD)
        }

        return ShowAdPolicySuccess()
    }


    override fun adsEnabled(adType: AdType, location: String): ShowAdPolicyResult {
        val config = getAdsConfig.invoke()
        // Branches are tested top to bottom, so a global disable is reported before any per-type,
        // first-session, capping or paying-user reason.
        when {
            getAdsConfig.invoke().adsDisabled() -> {
                log.debug("all ads disabled", mapOf("type" to LogType.POLICY, "adType" to adType))
                return ShowAdPolicyReject(ADS_DISABLED)
            }

            getAdsConfig.invoke().adTypeDisabled(adType, location) -> {
                log.debug("adType disabled", mapOf("type" to LogType.POLICY, "adType" to adType))
                return ShowAdPolicyReject(getReasonForAdTypeDisabled(adType))
            }

            // Because && short-circuits, the first-session setting is only consulted when the
            // session is a fresh install.
            sessionService.get().freshInstall && getAdsConfig.invoke().adTypeDisabledForFirstSession(adType, location) -> {
                log.debug("adType for first session disabled", mapOf("type" to LogType.POLICY, "adType" to adType))
                return ShowAdPolicyReject(getReasonForAdsDisabledFirstSession(adType))
            }

            !satisfiesImpressionCapping(adType) -> {
                log.debug("adType session capping satisfied", mapOf("type" to LogType.POLICY, "adType" to adType))
                return ShowAdPolicyReject(getReasonForImpressionCapping(adType))
            }

            isAdTypeRejectableForPayingUser(sessionService.get(), config, adType, location) -> {
                log.debug("showing $adType ads to paying users is disabled", mapOf("type" to LogType.POLICY, "adType" to adType))
                return ShowAdPolicyReject(getReasonForAdsDisabledForPayingUser(adType))
            }

            else -> {
                return ShowAdPolicySuccess()
            }
        }

    }

    /**
     * A user counts as paying either by userType or by a custom segmentation tag equal to that
     * type's tracking value. The ad is rejected only when the config also turns this type off for
     * paying users at the location.
     */
    private fun isAdTypeRejectableForPayingUser(sessionInfo: SessionInfo, adsConfig: AdsConfig, adType: AdType, location: String): Boolean {
        return (sessionInfo.userType == PAYING_USER_USER_TYPE || sessionInfo.customSegmentationTags.contains(PAYING_USER_USER_TYPE.toTrackingValue())) &&
                !adsConfig.areAdsActiveForPayingUser(adType, location)
    }

    private fun satisfiesDisplayMinInterval(adType: AdType, location: String): Boolean {
        val minIntervalBetweenDisplays: MinIntervalBetweenDisplays = getAdsConfig.invoke().getMinIntervalBetweenDisplaysForAdType(adType, location)

        if (!minIntervalBetweenDisplays.enabled) {
            return true
        }

        // A type with no recorded show falls back to zero shows and a zero timestamp. With a 30000
        // ms minimum and a last show 12000 ms ago, 12000 >= 30000 is false and the display is
        // rejected.
        val shownInformation = sessionService.get().adShowsInformation[adType] ?: ShownInformation(adType, 0, 0)
        return (timer.elapsedTimeSince(shownInformation.lastShowTimeStamp, TimeUnit.MILLISECONDS) >= minIntervalBetweenDisplays.minIntervalInMilliseconds)

    }

    /**
     * The last view-request time is compared with a fixed 5000 ms gap, not a configured one. With
     * a request 3000 ms ago the result is false, and with one 6000 ms ago it is true.
     */
    private fun satisfiesViewRequestsMinInterval(adType: AdType): Boolean {
        val lastViewRequest = sessionService.get().adLastViewRequest[adType] ?: LastViewRequest(adType, 0)
        return (timer.elapsedTimeSince(lastViewRequest.timeStamp, TimeUnit.MILLISECONDS) >= 5000)
    }

    private fun satisfiesImpressionCapping(adType: AdType):Boolean {

        // Check session capping
        val maxImpressionPerSession: MaxImpressions = getAdsConfig.invoke().getMaxImpressionPerSessionForAdType(adType)
        // The cap applies only when it is enabled and positive, so a disabled cap or a maximum of
        // 0 means no limit. With a maximum of 3 and 3 shows this session, 3 < 3 is false and
        // adsEnabled rejects.
        return if (maxImpressionPerSession.enabled && maxImpressionPerSession.maxImpressions > 0) {
            (sessionService.get().adShowsInformation[adType]?.shows
                    ?: ShownInformation(adType, 0, 0).shows) < maxImpressionPerSession.maxImpressions
        } else {
            true
        }
    }

    /**
     * Exhaustive when expressions over AdType, so a new AdType value must be added to each of
     * these mappings before this class compiles.
     */
    private fun getReasonForAdsDisabledFirstSession(adType: AdType) = when(adType) {
        AdType.BANNER -> BANNER_FIRST_SESSION_DISABLED
        AdType.INTERSTITIAL -> INTERSTITIAL_FIRST_SESSION_DISABLED
        AdType.NATIVE -> NATIVE_FIRST_SESSION_DISABLED
        AdType.REWARDED_VIDEO -> REWARDED_VIDEO_FIRST_SESSION_DISABLED
    }

    private fun getReasonForImpressionCapping(adType: AdType) = when(adType) {
        AdType.BANNER -> BANNER_MAX_IMPRESSIONS_PER_SESSION
        AdType.INTERSTITIAL -> INTERSTITIAL_MAX_IMPRESSIONS_PER_SESSION
        AdType.NATIVE -> NATIVE_MAX_IMPRESSIONS_PER_SESSION
        AdType.REWARDED_VIDEO -> REWARDED_VIDEO_MAX_IMPRESSIONS_PER_SESSION
    }

    private fun getReasonForAdTypeDisabled(adType: AdType) = when(adType) {
        AdType.BANNER -> BANNER_DISABLED
        AdType.INTERSTITIAL -> INTERSTITIAL_DISABLED
        AdType.NATIVE -> NATIVE_DISABLED
        AdType.REWARDED_VIDEO -> REWARDED_VIDEO_DISABLED
    }

    private fun getMinIntervalReason(adType: AdType) = when(adType) {
        AdType.BANNER -> BANNER_MIN_INTERVAL_BETWEEN_DISPLAYS
        AdType.INTERSTITIAL -> INTERSTITIAL_MIN_INTERVAL_BETWEEN_DISPLAYS
        AdType.NATIVE -> NATIVE_MIN_INTERVAL_BETWEEN_DISPLAYS
        AdType.REWARDED_VIDEO -> REWARDED_VIDEO_MIN_INTERVAL_BETWEEN_DISPLAYS
    }

    /**
     * NATIVE has no paying-user reason of its own here and is reported as UNKNOWN_REASON.
     */
    private fun getReasonForAdsDisabledForPayingUser(adType: AdType) = when (adType) {
        AdType.BANNER -> BANNER_TO_PAYING_USER_DISABLED
        AdType.INTERSTITIAL -> INTERSTITIAL_TO_PAYING_USER_DISABLED
        AdType.REWARDED_VIDEO -> VIDEO_TO_PAYING_USER_DISABLED
        AdType.NATIVE -> UNKNOWN_REASON
    }

}
