/*
 * Simulates a mediation network for tests, with no ad SDK behind it. The test configuration
 * decides whether initialization waits, whether it fails, and which ad units exist. The
 * configuration is resolved once at construction. Banner creation uses only the first configured
 * banner unit. Interstitial and rewarded creation build one headless adapter per configured unit,
 * and every ad shares the adapter's single coroutine scope.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.AdError
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.utils.IMemoryMonitor

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class HeadlessMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : IWildMediationAdapter {

    override val id = MediationId.HEADLESS
    override val version: String = "1.0.0-test"

    /**
     * Read only once, when the adapter is constructed. If no test config is present, DEFAULT is
     * used.
     */
    private val config: WildMediationConfig = adsConfig.testMediationConfig?.value ?: WildMediationConfig.DEFAULT

    override suspend fun initialize() {
        // The delay runs before the failure check, so a configured failure is raised only after
        // the configured wait.
        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }
        if (config.shouldFailInitWithFallback()) {
            val exception = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            // The failure is reported to analytics before it is thrown, so the event is recorded
            // even if the caller swallows the exception.
            adsAnalytics.initializationFail(id.toString(), version, exception)
            throw exception
        }
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first unit in the map is used. With no banner units configured, this returns
        // null and no banner exists.
        val bannerConfig = config.bannerAdUnitsWithFallback().values.firstOrNull() ?: return null
        return HeadlessBannerAdapter(bannerConfig.adUnitId, bannerConfig, context, scope)
    }

    override fun createInterstitialAds(): List<IWildFullScreenAd> {
        // Returns an empty list when no interstitial units are configured.
        return config.interstitialAdUnitsWithFallback().values.map { interstitialConfig ->
            HeadlessInterstitialAdapter(interstitialConfig.adUnitId, interstitialConfig, scope)
        }
    }

    override fun createRewardedAds(): List<IWildFullScreenAd> {
        return config.rewardedAdUnitsWithFallback().values.map { rewardedConfig ->
            HeadlessRewardedAdapter(rewardedConfig.adUnitId, rewardedConfig, scope)
        }
    }

}
