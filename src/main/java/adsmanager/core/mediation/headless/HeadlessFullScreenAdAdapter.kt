/*
 * Fakes a full-screen ad for tests. load may wait and then fail as the config says; on success it
 * stores the ad info and marks the ad ready. show runs on the given scope and reports either a
 * display failure or a display followed at once by a close, to the global listener and then the
 * per-call listener.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.AdError
import adsmanager.core.AdNetwork
import adsmanager.core.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Simulated full-screen ad: load and show follow the delay and failure flags of its
 * [WildAdUnitConfig]. A shown ad is displayed and closed at once and must be loaded again.
 */
abstract class HeadlessFullScreenAdAdapter(
    override val adUnitId: String,
    override val adType: AdType,
    private val config: WildAdUnitConfig,
    private val scope: CoroutineScope
) : IWildFullScreenAd {
    /**
     * Written only by a successful load and read by show and adInfo; null until the first load
     * succeeds.
     */
    @Volatile
    private var loadedAdInfo: WildAdInfo? = null
    /**
     * Set by a successful load and cleared by a successful show; a failed load leaves it as it
     * was.
     */
    @Volatile
    private var ready = false
    private var globalListener: IWildFullScreenAdListener? = null

    override val adInfo: WildAdInfo?
        get() = loadedAdInfo

    /**
     * Zero before any successful load, since adInfo is then null.
     */
    override val revenue: Double
        get() = adInfo?.revenue ?: 0.0

    @Volatile
    override var isBeingShown: Boolean = false

    override val isReady: Boolean
        get() = ready

    /**
     * The delay comes before the failure check, so a load set up to fail still waits first.
     */
    override suspend fun load(): AdResult<WildAdInfo> {
        if (config.shouldDelayLoadWithFallback()) {
            delay(config.loadDelayMsWithFallback())
        }
        if (config.shouldFailLoadWithFallback()) {
            return AdResult.failure(AdError.FailedToLoad("Test mediation configured to fail load"))
        }
        val info = getWildAdInfo(config)
        loadedAdInfo = info
        ready = true
        return AdResult.success(info)
    }

    override fun setListener(listener: IWildFullScreenAdListener) {
        globalListener = listener
    }

    override fun removeListener() {
        globalListener = null
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String) {
        // Before any load, the info is built from config, so failure callbacks still get an ad
        // info.
        val info = loadedAdInfo ?: getWildAdInfo(config)
        scope.launch {
            if (config.shouldDelayShowWithFallback()) {
                delay(config.showDelayMsWithFallback())
            }
            // Not ready covers both never loaded and already shown; both listeners get the same
            // error and info.
            if (!ready || config.shouldFailShowWithFallback()) {
                val error = AdError.AdPresentationFailed("Test mediation configured to fail show")
                globalListener?.onAdDisplayFailed(error, info)
                listener.onAdDisplayFailed(error, info)
                return@launch
            }
            // The ad is used up once displayed.
            ready = false
            // isBeingShown is true only while the onAdDisplayed callbacks run, and is false again
            // before the close callbacks.
            isBeingShown = true
            globalListener?.onAdDisplayed(info)
            listener.onAdDisplayed(info)
            isBeingShown = false
            globalListener?.onAdClosed(info)
            listener.onAdClosed(info)
        }
    }
}

/**
 * The ad info a headless ad or banner reports, taken from its ad unit config.
 */
fun getWildAdInfo(config: WildAdUnitConfig): WildAdInfo {
    // The name is used both raw and parsed through AdNetwork.fromString; bid floor is fixed at
    // zero and precision at "test".
    val networkName = config.networkNameWithFallback()
    return WildAdInfo(
        mediationId = MediationId.HEADLESS,
        bidFloor = 0.0,
        adNetworkName = networkName,
        adNetwork = AdNetwork.fromString(networkName),
        revenue = config.revenueWithFallback(),
        precision = "test",
        adUnitId = config.adUnitId,
        internalParams = emptyMap(),
        adType = config.adType
    )
}
