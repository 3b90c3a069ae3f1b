package adsmanager.core.debug

/**
 * Enum to represent the initialization state of the SDK
 */
enum class SDKInitState {
    /**
     * FAILED is kept separate from NOT_INITIALIZED, so a failed start can be told apart from one
     * never begun.
     */
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
