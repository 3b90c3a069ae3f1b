package adsmanager.core.mediation

import adsmanager.core.AdError
import adsmanager.core.AdType
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.AdViewRequest
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.CacheResult
import adsmanager.core.utils.AdResult
import adsmanager.core.utils.IMemoryMonitor
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class WildFullScreenAdCacheController(
    internal val ads: List<IWildFullScreenAd>,
    private val adType: AdType,
    private val adsConfig: WildAdsConfig,
    private val mediationId: MediationId,
    private val analytics: IAnalyticsReporter,
    private val memoryMonitor: IMemoryMonitor,
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope
) : IWildFullScreenAdListener, DefaultLifecycleObserver {
    private var backoffJob: Job? = null
    private var cacheJob: Job? = null
    internal var retryCount = 0

    private val isCaching = AtomicBoolean(false)
    internal val isStopped = AtomicBoolean(false)

    private val baseDelayMs = 1000L
    private val maxDelayMs = 32_000L
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // Lifecycle observers must be added on the main thread, so registration is posted to Main.
        // It can land after the startCache call below. If the owner is already started, onStart
        // then fires and calls startCache again, which the isCaching guard absorbs.
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(this@WildFullScreenAdCacheController)
        }
        ads.forEach {
            // Registering as listener lets a closed or failed ad trigger a refill.
            it.setListener(this)
        }
        // isStopped starts false, so this first attempt runs whatever state the lifecycle is in.
        startCache()
    }

    private fun cacheMiss(viewRequest: AdViewRequest) {
        startCache()
    }

    /**
     * Checks if any ad in the container is currently being shown on the screen.
     *
     * @return `true` if at least one ad is currently visible to the user, `false` otherwise.
     */
    fun isAnyAdBeingShown(): Boolean {
        ads.forEach {
            if (it.isBeingShown) return true
        }
        return false
    }

    /**
     * Checks if any ad is currently loaded and ready to be shown.
     *
     * This method is a public-facing API to check for ad availability without
     * attempting to retrieve the ad itself.
     *
     * @return `true` if a cached ad is available and ready for presentation, `false` otherwise.
     */
    fun isAdReady(): Boolean = getCandidateAd() != null

    /**
     * Retrieves the best available cached ad for the given view request.
     * If no candidate is found, it will trigger a cache miss handling process.
     *
     * @param viewRequest The request context for showing the ad.
     * @return The best-matching [IWildFullScreenAd] instance, or `null` if none is available.
     */
    fun getCandidateAd(viewRequest: AdViewRequest): IWildFullScreenAd? {
        return getCandidateAd().also {
            if (it == null) {
                // An empty result starts a refill so a later request can find a ready ad.
                cacheMiss(viewRequest)
            }
        }
    }

    /**
     * Selects the ready ad with the highest revenue; ads without ad info count as zero revenue.
     *
     * @return An [IWildFullScreenAd] instance that is ready to be shown, or `null` if no ads are ready.
     */
    private fun getCandidateAd(): IWildFullScreenAd? = ads.filter { it.isReady }.maxByOrNull { it.adInfo?.revenue ?: 0.0 }

    /**
     * Starts the ad caching process, respecting the configured caching strategy (serial or parallel)
     * and handling memory limits and retries.
     */
    fun startCache() {
        if (isStopped.get()) return // app no longer in foreground
        // Nothing is loaded while a ready ad exists or one is on screen, so at most one ad is held
        // ready at a time.
        if (isAdReady()) return
        if (isAnyAdBeingShown()) return

        // Under the memory limit no load is attempted. The skip is reported with the current
        // retryCount and retried later with back-off.
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount)
            startCacheWithBackoff()
            return
        }

        // Only one cache run may own the flag. The memory-limit branch above returns before the
        // flag is claimed, so a skip never blocks a later run.
        if (!isCaching.compareAndSet(false, true)) return // caching is already started

        when (adsConfig.cacheStrategy) {
            CacheStrategy.PARALLEL -> cacheParallel()
            else -> cacheSequentially()
        }
    }

    /**
     * Implements a back-off mechanism for starting the cache process, used when caching fails
     * or is skipped because of the memory limit.
     * It uses exponential back-off with a cap for retries.
     * If the app is stopped (not in the foreground), no retry is made.
     */
    private fun startCacheWithBackoff() {
        // Keeps a single pending retry. A new back-off replaces the old one rather than stacking
        // timers.
        backoffJob?.cancel()
        backoffJob = scope.launch {
            // Checked both before and after the wait, because onStop can arrive during the delay.
            if (isStopped.get()) return@launch // app no longer in foreground
            // min(d 2^i, M)
            val delay = min(baseDelayMs * 2.0.pow(retryCount.toDouble()), maxDelayMs.toDouble()).toLong()
            kotlinx.coroutines.delay(delay)
            if (isStopped.get()) return@launch // app no longer in foreground
            // Incremented only after waiting, so each consecutive failure or skip doubles the next
            // delay until the cap.
            retryCount++
            startCache()
        }
    }

    /**
     * Caches a list of ads sequentially, one after the other.
     *
     * This method iterates through the list of ads and attempts to cache each one that is not ready.
     * If at least one ad is successfully cached, the retry counter is reset to zero.
     * If all ads fail to cache, a new caching attempt is scheduled with a back-off mechanism.
     */
    fun cacheSequentially() {
        // Direct calls to this public method bypass startCache's guard, so any previous run is
        // cancelled first.
        cacheJob?.cancel()
        cacheJob = scope.launch {
            var atLeastOneAdIsCached = false

            ads.forEach {
                if (!it.isReady) {
                    val cacheRequest = CacheRequest(
                        adUnitId = it.adUnitId,
                        adType = adType,
                        attemptId = UUID.randomUUID(),
                        startTimestamp = System.currentTimeMillis(),
                        mediation = mediationId.toString(),
                        strategy = CacheStrategy.SERIAL,
                        0.0,
                        retryCount = retryCount
                    )
                    analytics.cacheStart(cacheRequest)

                    val result = it.load()
                    when (result) {
                        is AdResult.Success -> {
                            cacheRequest.apply {
                                adInfo = result.value
                                revenue = result.value.revenue
                                provider = result.value.adNetworkName
                                this.result = CacheResult.SUCCESS
                                finishTimestamp = System.currentTimeMillis()
                            }
                            analytics.cacheSuccess(cacheRequest, result.value)
                        }
                        is AdResult.Failure -> {
                            cacheRequest.apply {
                                this.result = CacheResult.FAIL
                                this.error = result.error
                            }
                            analytics.cacheFail(cacheRequest, result.error)
                        }
                    }
                    if (result is AdResult.Success) {
                        atLeastOneAdIsCached = true
                    }
                }
            }

            // Cleared before scheduling a retry so that the retry's startCache can claim the flag
            // again.
            isCaching.set(false)

            if (!atLeastOneAdIsCached) {
                startCacheWithBackoff()
            } else {
                // Any success restarts the back-off at the base delay for the next failure.
                retryCount = 0
            }
        }
    }

    /**
     * Caches a list of ads in parallel.
     *
     * This method launches a coroutine for each ad to be cached, running them
     * concurrently using `async`. It then waits for all operations to complete and
     * checks if any of them were successful. If at least one ad was cached successfully,
     * the retry counter is reset. If all ads failed to cache, a new caching attempt is
     * scheduled with a back-off.
     */
    fun cacheParallel() {
        cacheJob?.cancel()
        cacheJob = scope.launch {
            val deferredList = mutableListOf<Deferred<Unit>>()
            var atLeastOneAdIsCached = false
            ads.forEach {
                deferredList += async {
                    // An ad that is already ready is not loaded again and does not count as a
                    // success for this run.
                    if (it.isReady) return@async // already cached
                    val cacheRequest = CacheRequest(
                        adUnitId = it.adUnitId,
                        adType = adType,
                        attemptId = UUID.randomUUID(),
                        startTimestamp = System.currentTimeMillis(),
                        mediation = mediationId.toString(),
                        strategy = CacheStrategy.PARALLEL,
                        0.0,
                        retryCount = retryCount
                    )
                    analytics.cacheStart(cacheRequest)

                    val result = it.load()
                    when (result) {
                        is AdResult.Success -> {
                            cacheRequest.apply {
                                adInfo = result.value
                                revenue = result.value.revenue
                                provider = result.value.adNetworkName
                                this.result = CacheResult.SUCCESS
                                finishTimestamp = System.currentTimeMillis()
                            }
                            analytics.cacheSuccess(cacheRequest, result.value)
                        }
                        is AdResult.Failure -> {
                            cacheRequest.apply {
                                this.result = CacheResult.FAIL
                                this.error = result.error
                            }
                            analytics.cacheFail(cacheRequest, result.error)
                        }
                    }
                    if (result is AdResult.Success) {
                        atLeastOneAdIsCached = true
                    }
                }
            }
            // wait for every load to finish before deciding whether to retry
            deferredList.awaitAll()

            isCaching.set(false)

            if (!atLeastOneAdIsCached) {
                startCacheWithBackoff()
            } else {
                retryCount = 0
            }
        }
    }

    /**
     * Cleans up resources and cancels ongoing operations when the controller is no longer needed.
     * It cancels any pending caching or back-off tasks, resets internal states and stops listening
     * to its ads and the lifecycle, so nothing starts caching again.
     */
    fun cleanup() {
        backoffJob?.cancel()
        backoffJob = null
        cacheJob?.cancel()
        cacheJob = null
        // A cancelled cache job never reaches its own reset of this flag, so it is cleared here.
        // Otherwise startCache would stay blocked.
        isCaching.set(false)
        ads.forEach { it.removeListener() }
        uiScope.launch {
            lifecycleOwner.lifecycle.removeObserver(this@WildFullScreenAdCacheController)
            uiScope.cancel()
        }
    }

    /**
     * Called when the lifecycle owner enters the started state.
     * It sets the controller as active and resets the retry counter before starting the cache process.
     *
     * @param owner The lifecycle owner.
     */
    override fun onStart(owner: LifecycleOwner) {
        isStopped.set(false)
        // Returning to the foreground starts with no accumulated back-off.
        retryCount = 0
        startCache()
    }

    /**
     * Called when the lifecycle owner enters the stopped state.
     * It marks the controller as inactive and resets the retry counter.
     *
     * @param owner The lifecycle owner.
     */
    override fun onStop(owner: LifecycleOwner) {
        isStopped.set(true)
        // Pending back-off jobs are not cancelled here. They see isStopped and exit without
        // retrying.
        retryCount = 0
    }

    override fun onAdDisplayed(adInfo: WildAdInfo) {}
    /**
     * A failed display leaves the slot empty, so caching restarts.
     */
    override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) = startCache()
    override fun onAdClicked(adInfo: WildAdInfo) {}
    /**
     * Once the ad is closed, isAnyAdBeingShown no longer blocks caching, and a replacement is
     * loaded.
     */
    override fun onAdClosed(adInfo: WildAdInfo) = startCache()
}
