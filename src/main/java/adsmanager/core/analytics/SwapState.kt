/*
 * Lists possible swap-decision outcomes: readiness failures, blocking reasons, and threshold
 * results.
 */
package adsmanager.core.analytics

enum class SwapState {
    PLACEMENT_AD_TYPE_NOT_READY,
    ALTERNATIVE_AD_TYPE_NOT_READY,
    SWAP_DISABLED_FOR_PLACEMENT,
    AD_NET_BLACKLISTED,
    SWAP_THRESHOLD_MET,
    SWAP_THRESHOLD_NOT_MET
}
