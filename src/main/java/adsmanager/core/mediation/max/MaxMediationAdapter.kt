/*
 * Connects the ad manager to AppLovin MAX: it starts the SDK from the maxConfig section of
 * WildAdsConfig and builds banner, interstitial and rewarded adapters from that section's ad unit
 * lists. initialize runs internalInitialize through ReliableExecutor. internalInitialize checks
 * memory, reads the config, sets up the SDK instance and suspends until the SDK's initialization
 * callback resumes it. The factory methods never read sdk, so they do not depend on initialization
 * having finished. Every adapter they create shares the constructor's activity.
 */
package adsmanager.core.mediation.max

import adsmanager.core.AdError
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.utils.IMemoryMonitor

import android.app.Activity

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Mediation adapter for AppLovin MAX SDK.
 * Manages the lifecycle of MAX SDK and creates banner and full-screen ad instances.
 *
 * @param adsConfig Application configuration containing MAX-specific settings.
 * @param memoryMonitor Monitors memory usage to prevent OOM errors.
 * @param activity The current activity for SDK initialization and ad creation.
 * @param adsAnalytics Reporter for analytics events.
 * @param firstInstallId Unique identifier for this app install.
 */
class MaxMediationAdapter(
    val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val activity: Activity,
    private val adsAnalytics: IAnalyticsReporter,
    private val firstInstallId: String
) : IWildMediationAdapter {

    /**
     * Assigned only inside internalInitialize, so reading it before initialize has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sdk: AppLovinSdk

    override val id: MediationId = MediationId.MAX
    /**
     * Sent with every analytics report from this adapter.
     */
    override val version: String = AppLovinSdk.VERSION

    override suspend fun initialize() {
        // The shouldRetry predicate accepts only memory-limit and failed-initialization errors, so
        // a missing maxConfig is not marked for retry.
        ReliableExecutor.execute(
            block = { internalInitialize() },
            shouldRetry = {
                it is AdError.FailedToInitializeMediation ||
                        it is AdError.MemoryLimitReached
            }
        )
    }

    private suspend fun internalInitialize() {
        // The memory check runs before any SDK work. A failure is reported to analytics first and
        // then thrown so the retry predicate can see it.
        if (memoryMonitor.isMemoryLimitInitReached()) {
            val err = AdError.MemoryLimitReached()
            adsAnalytics.initializationFail(id.toString(), version, err)
            throw err
        }

        val config = adsConfig.maxConfig
            ?: throw AdError.IncompatibleConfig("MaxConfig not found in WildAdsConfig")

        // Suspends until onSdkInitialized resumes it. No failure path resumes it, so if the
        // callback never fires it stays suspended until cancelled.
        suspendCancellableCoroutine<Unit> { cont ->
            val builder = AppLovinSdkInitializationConfiguration
                .builder(
                    config.sdkKey,
                    activity,
                )
            builder.setMediationProvider("max")

            // Test advertising IDs are set only when the list is not empty, so an empty list
            // leaves the builder default.
            if (config.testDeviceAdvertisingIds.isNotEmpty()) {
                builder.setTestDeviceAdvertisingIds(
                    config.testDeviceAdvertisingIds
                )
            }

            // Verbose logging and the user identifier are applied to this instance before
            // initialize is called below.
            sdk = AppLovinSdk.getInstance(activity)

            if (config.verboseLogging) {
                sdk.settings.setVerboseLogging(true)
            }

            sdk.settings.setUserIdentifier(firstInstallId)

            sdk.initialize(builder.build(), object : AppLovinSdk.SdkInitializationListener {
                override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
                    // The check skips success reporting and resuming when the caller has already
                    // cancelled or the continuation has already resumed.
                    if (cont.isActive) {
                        adsAnalytics.initializationSuccess(
                            id.toString(),
                            version
                        )
                        cont.resume(Unit)
                    }
                }
            })
        }
    }

    /**
     * Only the first configured banner unit is used. The result is null when maxConfig or its
     * banner list is missing or empty.
     */
    override fun createBannerAd(): IWildBannerAd? {
        val adUnitId = adsConfig.maxConfig
            ?.bannerAdUnits
            ?.firstOrNull()
            ?.adUnitId

        return adUnitId?.let {
            MaxBannerAdapter(adUnitId, activity)
        }
    }

    /**
     * Creates one adapter per configured unit, in list order, with a new MaxInterstitialAd for
     * each. Duplicate unit IDs give separate adapters. The result is empty when maxConfig is
     * missing.
     */
    override fun createInterstitialAds(): List<IWildFullScreenAd> {
        return adsConfig.maxConfig
            ?.interstitialAdUnits
            ?.map { unit ->
                val maxAd = MaxInterstitialAd(
                    unit.adUnitId,
                    activity
                )

                MaxInterstitialAdapter(
                    unit.adUnitId,
                    maxAd,
                    activity
                )
            } ?: emptyList()
    }

    /**
     * Same mapping as for interstitials, but each MAX ad is obtained through
     * MaxRewardedAd.getInstance rather than a constructor.
     */
    override fun createRewardedAds(): List<IWildFullScreenAd> {
        return adsConfig.maxConfig
            ?.rewardedAdUnits
            ?.map { unit ->
                val maxAd = MaxRewardedAd.getInstance(
                    unit.adUnitId,
                    activity
                )

                MaxRewardedAdapter(
                    unit.adUnitId,
                    maxAd,
                    activity
                )
            } ?: emptyList()
    }
}
