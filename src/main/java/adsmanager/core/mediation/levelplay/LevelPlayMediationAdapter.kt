/*
 * Initializes the LevelPlay SDK with settings from WildAdsConfig and builds adapters for the
 * configured ad units. initialize runs internalInitialize through ReliableExecutor, asking for a
 * retry only on memory-limit or mediation-init errors. internalInitialize checks the memory limit,
 * sets SDK flags and metadata, then suspends until the init listener reports success or failure.
 * The create methods turn configured ad units into adapters, all bound to the same activity.
 */
package adsmanager.core.mediation.levelplay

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

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

class LevelPlayMediationAdapter(
    val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val activity: Activity,
    private val adsAnalytics: IAnalyticsReporter,
    private val firstInstallId: String
) : IWildMediationAdapter {

    /**
     * Evaluated at construction, so a config without a LevelPlay section makes the constructor
     * throw IncompatibleConfig rather than failing at initialize.
     */
    private val levelPlayConfig = adsConfig.levelPlayConfig
        ?: throw AdError.IncompatibleConfig("LevelPlayConfig not found in WildAdsConfig")

    override val id: MediationId =  MediationId.LEVEL_PLAY
    override val version: String = LevelPlay.getSdkVersion()

    override suspend fun initialize() {
        ReliableExecutor.execute(block = ::internalInitialize,
            shouldRetry = { it is AdError.FailedToInitializeMediation || it is AdError.MemoryLimitReached })
    }

    suspend fun internalInitialize() {
        // Analytics is reported before throwing, so each refused attempt is recorded, including
        // those ReliableExecutor retries.
        if (memoryMonitor.isMemoryLimitInitReached()) {
            val error= AdError.MemoryLimitReached()
            adsAnalytics.initializationFail(this.id.toString(), this.version, error)
            throw error
        }
        // Consent, debug and metadata flags are set inside the block, so they are applied before
        // LevelPlay.init on every attempt.
        suspendCancellableCoroutine { continuation ->
            if (levelPlayConfig.launchTestSuite) LevelPlay.setMetaData("is_test_suite", "enable")
            LevelPlay.setAdaptersDebug(levelPlayConfig.enabledDebugAdNetworks)
            LevelPlay.setConsent(true)
            LevelPlay.setMetaData("is_child_directed", "false")

            val initRequest = LevelPlayInitRequest.Builder(levelPlayConfig.appKey)
                .withUserId(firstInstallId)
                .build()
            LevelPlay.init(activity, initRequest, object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    // Resumes only while the waiting coroutine is still active, so a callback that
                    // arrives after cancellation does nothing.
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                    // The test suite opens only on success, after the caller has already been
                    // resumed.
                    if(levelPlayConfig.launchTestSuite)
                        LevelPlay.launchTestSuite(activity)
                }

                override fun onInitFailed(error: LevelPlayInitError) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            AdError.FailedToInitializeMediation(error.errorMessage)
                        )
                    }
                }
            })
        }
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first banner config is used; an empty list yields null, meaning no banner ad.
        return levelPlayConfig.bannerAdUnitsConfigs.firstOrNull()?.adUnitId?.let { LevelPlayBannerAdapter(it, activity) }
    }

    override fun createInterstitialAds(): List<IWildFullScreenAd> {
        // One adapter per configured unit, each with its own SDK interstitial object; an empty
        // config yields an empty list.
        return levelPlayConfig.interstitialAdUnitsConfigs.map {
            LevelPlayInterstitialAdapter(it.adUnitId, LevelPlayInterstitialAd(it.adUnitId), activity)
        }
    }

    override fun createRewardedAds(): List<IWildFullScreenAd> {
        return levelPlayConfig.rewardedAdUnitsConfigs.map {
            LevelPlayRewardedAdapter(it.adUnitId, LevelPlayRewardedAd(it.adUnitId), activity)
        }
    }
}
