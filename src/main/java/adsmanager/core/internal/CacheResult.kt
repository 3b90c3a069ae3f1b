package adsmanager.core.internal

/**
 * Outcome of one cache attempt.
 */
enum class CacheResult {
    SUCCESS, FAIL
}
