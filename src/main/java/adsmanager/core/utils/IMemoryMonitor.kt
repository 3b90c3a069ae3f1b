package adsmanager.core.utils

import adsmanager.core.AdType
import adsmanager.core.configuration.ConfigObserver

/**
 * Interface for monitoring device memory and enforcing thresholds.
 *
 * Provides methods to check if the current free memory
 * is below the configured thresholds defined in the memory config.
 */
interface IMemoryMonitor : ConfigObserver {

    /**
     * Returns the current free memory of the device in megabytes.
     */
    fun getDeviceFreeMemoryMB(): Long

    /**
     * Returns the current used memory of the device in megabytes.
     */
    fun getDeviceUsedMemoryMB(): Long

    /**
     * Returns the percentage of used memory.
     */
    fun getUsedMemoryPercentage(): Double

    /**
     * Returns true if memory is below the minimum threshold required to initialize the SDK.
     *
     * Checks the forced global limit first, then the memory config settings.
     */
    fun isMemoryLimitInitReached(): Boolean

    /**
     * Returns the minimum free memory threshold required to initialize the SDK.
     */
    fun getMemoryLimitInitThreshold(): Int

    /**
     * Returns true if memory is below the minimum threshold required to show ads.
     *
     * Checks the forced global limit first, then the memory config settings.
     *
     * @param adType The type of ad for which the limit is checked.
     */
    fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean

    /**
     * Returns the minimum free memory threshold required to show a specific ad type.
     *
     * @param adType The type of ad.
     */
    fun getMemoryLimitShowAdThreshold(adType: AdType): Int
}
