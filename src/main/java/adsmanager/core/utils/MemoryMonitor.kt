/*
 * Reads device RAM through ActivityManager and compares free megabytes against thresholds taken
 * from the current memory config. onConfigurationChanged swaps in a new config, and each limit
 * check consults a companion flag first. A raised flag forces the limit as reached regardless of
 * config. Otherwise a disabled config reports no limit, and an enabled one compares a fresh
 * free-memory reading with the threshold. The flags live in the companion, so every instance in
 * the process shares them, and each memory query calls getMemoryInfo anew rather than caching.
 */
package adsmanager.core.utils

import adsmanager.core.AdType
import adsmanager.core.configuration.MemoryConfig
import adsmanager.core.configuration.WildAdsConfig

import android.app.ActivityManager
import android.content.Context
import android.util.Log

class MemoryMonitor(private var context: Context) : IMemoryMonitor {
    var memoryConfig: MemoryConfig = MemoryConfig()

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // A missing memory section falls back to a default MemoryConfig instead of keeping the
        // previous one.
        memoryConfig = newConfig.memoryConfig ?: MemoryConfig()
    }

    private fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    /**
     * Gets the current free memory of the device in MB
     */
    override fun getDeviceFreeMemoryMB(): Long {
        val memoryInfo = getMemoryInfo()
        // Integer division truncates, so 1,572,863 bytes available gives 1 MB.
        val freeMemoryMB = memoryInfo.availMem / BYTES_TO_MB
        Log.d(TAG, "[ram-free-size] $freeMemoryMB MB")
        return freeMemoryMB
    }

    /**
     * Gets the current used memory of the device in MB
     */
    override fun getDeviceUsedMemoryMB(): Long {
        val memoryInfo = getMemoryInfo()
        val usedMemoryMB = (memoryInfo.totalMem - memoryInfo.availMem) / BYTES_TO_MB
        Log.d(TAG, "[ram-used-size] $usedMemoryMB MB")
        return usedMemoryMB
    }

    /**
     * Gets the current used memory percentage of the device
     */
    override fun getUsedMemoryPercentage(): Double {
        val memoryInfo = getMemoryInfo()
        // availMem over totalMem gives the free fraction; with 2048 MB available of 8192 MB this
        // is 0.25, so the used percentage is 75.0.
        val freeMemory = memoryInfo.availMem.toDouble() / memoryInfo.totalMem
        val usedMemoryPercentage = 100.0 - (freeMemory * 100.0)
        Log.d(TAG, "[ram-free-percentage] %.2f%%".format(usedMemoryPercentage))
        return usedMemoryPercentage
    }

    override fun isMemoryLimitInitReached(): Boolean =
        when {
            shouldMemoryLimitOnInit -> true
            !memoryConfig.enabled -> false
            else -> getDeviceFreeMemoryMB() < getMemoryLimitInitThreshold()
        }

    /**
     * An unset threshold becomes 0, so the strict less-than check only trips for a free reading
     * below 0.
     */
    override fun getMemoryLimitInitThreshold(): Int = memoryConfig.minimumMemoryToInitSdk?.value ?: 0

    override fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean =
        when {
            shouldMemoryLimitOnShowForAdType -> true
            !memoryConfig.enabled -> false
            else -> getDeviceFreeMemoryMB() < getMemoryLimitShowAdThreshold(adType)
        }

    /**
     * This when is an expression over every AdType constant, so adding a constant to the enum
     * requires a new branch here; each unset threshold becomes 0.
     */
    override fun getMemoryLimitShowAdThreshold(adType: AdType): Int =
        when (adType) {
            AdType.INTERSTITIAL -> memoryConfig.minimumMemoryToShowInterstitial?.value ?: 0
            AdType.REWARDED -> memoryConfig.minimumMemoryToShowRewarded?.value ?: 0
            AdType.BANNER -> memoryConfig.minimumMemoryToShowBanner?.value ?: 0
        }


    companion object {
        private const val TAG = "MemoryMonitor"
        private const val BYTES_TO_MB = 1024 * 1024L

        /**
         * Whether to suspend initializations
         * - Reason: the device has low ram
         */
        internal var shouldMemoryLimitOnInit: Boolean = false

        /**
         * Whether to suspend shows
         * - Reason: the device has low ram
         */
        internal var shouldMemoryLimitOnShowForAdType: Boolean = false

        /**
         * Whether to suspend caches
         * - Reason: the device has low ram
         */
        internal var shouldMemoryLimitOnCacheForAdType: Boolean = false
    }
}
