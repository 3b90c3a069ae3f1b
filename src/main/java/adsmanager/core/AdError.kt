/*
 * Defines the error type used across the ads layer. Each nested subclass pairs a message with a
 * fixed camelCase code string, so callers can show the message or branch on the code. Subclasses
 * without arguments carry fixed text for rule and readiness checks, while the four that take a
 * string pass the caller's message through.
 */
package adsmanager.core

/**
 * Open so the nested subclasses can extend it; errorCode() returns the same value as the code
 * property.
 */
open class AdError(message: String, val code: String) : Exception(message) {

    fun errorCode(): String {
        return code
    }

    class ConfigNotReady : AdError("Remote Config not loaded", "configNotReady")
    class MediationNotInitialized : AdError("Mediation not initialized", "mediationNotInitialized")
    class DailyLimitReached : AdError("Daily limit reached for placement", "dailyLimitReached")
    class DisabledPlacement : AdError("Placement is disabled", "disabledPlacement")
    class BreaksFirstSessionRule : AdError("User is in first session", "breaksFirstSessionRule")
    class BreaksIntervalRule : AdError("Showed another ad too recently", "breaksIntervalRule")
    class BreaksPayingUserRule : AdError("Is paying user", "breaksPayingUserRule")
    class AdNotReady : AdError("Ad is not ready", "adNotReady")
    class LoadCanceled : AdError("Load canceled", "loadCanceled")
    class NotEnoughTimeInBackground : AdError("Not enough time in background", "notEnoughTimeInBackground")
    class MemoryLimitReached : AdError("Memory limit reached", "memoryLimitReached")

    class FailedToInitializeMediation(errorMessage: String) : AdError(errorMessage, "failedToInitializeMediation")
    class FailedToLoad(errorMessage: String) : AdError(errorMessage, "failedToLoad")
    class AdPresentationFailed(val errorMessage: String) : AdError(errorMessage, "adPresentationFailed")
    class IncompatibleConfig(errorMessage: String) : AdError(errorMessage, "incompatibleConfig")
}
