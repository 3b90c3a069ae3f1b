/*
 * Implements the ads manager's PlatformWrapper by reading each user, device and app value from a
 * Unity-supplied callback at the moment it is asked, with nothing cached. Each getter wraps its
 * callback in try/catch and, on an Exception, logs it and returns a fixed fallback: false for
 * paying user and first session, true for consent, 0 for session count and activation timestamp,
 * and an empty string for every string getter, which also stands in for a null callback result.
 * The setters ignore their argument, so values change only on the Unity side and show up on the
 * next getter call. Analytics events go the other way, from the SDK to Unity.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.PlatformWrapper

import android.util.Log

/**
 * Unity PlatformWrapper implementation that bridges core Android SDK callbacks to Unity
 */
class UnityPlatformWrapper(
    // Callback interfaces to Unity
    private val sendAnalyticsEventCallback: IPlatformWrapperCallbacks.SendAnalyticsEventCallback,
    private val isPayingUserCallback: IPlatformWrapperCallbacks.BooleanCallback,
    private val isFirstSessionCallback: IPlatformWrapperCallbacks.BooleanCallback,
    private val isConsentGrantedCallback: IPlatformWrapperCallbacks.BooleanCallback,
    private val getFirstInstallIdCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getClientVersionCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getDeviceTypeCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getDeviceModelCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getRegionCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getTimezoneCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getDeviceLanguageCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getGameVersionCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getOsVersionCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getBuildNumberCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getSessionCountCallback: IPlatformWrapperCallbacks.IntCallback,
    private val getConnectionTypeCallback: IPlatformWrapperCallbacks.StringCallback,
    private val getActivateDateTimestampCallback: IPlatformWrapperCallbacks.LongCallback
) : PlatformWrapper {

    companion object {
        private const val TAG = "UnityPlatformWrapper"
    }

    // ========================================
    // Analytics Operations (Callback to Unity)
    // ========================================

    override fun sendAnalyticsEvent(name: String, parameters: Map<String, String>) {
        // Splits the map into two arrays taken from the same map, relying on its keys and values
        // views iterating in the same order so that values[i] belongs to keys[i];
        // {"a":"1","b":"2"} becomes ["a","b"] and ["1","2"], and an empty map still sends the
        // event with two empty arrays.
        try {
            val keys = parameters.keys.toTypedArray()
            val values = parameters.values.toTypedArray()
            sendAnalyticsEventCallback.sendEvent(name, keys, values)
        } catch (e: Exception) {
            // An exception from the conversion or from the callback is logged and the event is
            // dropped; it is neither retried nor rethrown.
            Log.e(TAG, "sendAnalyticsEvent callback error", e)
        }
    }

    // ========================================
    // User Status (Read from Unity)
    // ========================================

    override fun isPayingUser(): Boolean {
        // The callbacks here are non-null constructor parameters, so they are called directly;
        // only a thrown Exception leads to the fallback value.
        return try {
            isPayingUserCallback.getValue()
        } catch (e: Exception) {
            Log.e(TAG, "isPayingUser callback error", e)
            false // Safe default
        }
    }

    override fun isFirstSession(): Boolean {
        return try {
            isFirstSessionCallback.getValue()
        } catch (e: Exception) {
            Log.e(TAG, "isFirstSession callback error", e)
            false // Safe default
        }
    }

    override fun isConsentGranted(): Boolean {
        return try {
            isConsentGrantedCallback.getValue()
        } catch (e: Exception) {
            Log.e(TAG, "isConsentGranted callback error", e)
            // Unlike the other two boolean getters, a failing consent callback yields true, so the
            // SDK carries on as though consent was given.
            true // Safe default
        }
    }

    // ========================================
    // Installation and Identity (Read from Unity)
    // ========================================

    override fun getFirstInstallId(): String {
        return try {
            // The elvis operator keeps the result non-null; a null from Unity, a thrown exception
            // and a real empty id all come back as "".
            getFirstInstallIdCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getFirstInstallId callback error", e)
            ""
        }
    }

    // ========================================
    // Version Information (Read from Unity)
    // ========================================

    override fun getClientVersion(): String {
        return try {
            getClientVersionCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getClientVersion callback error", e)
            ""
        }
    }

    /**
     * The argument is discarded; a later getClientVersion still returns whatever Unity's callback
     * reports.
     */
    override fun setClientVersion(value: String) {
        // No-op: Set from Unity side
    }

    // ========================================
    // Device Information (Read from Unity)
    // ========================================

    override fun getDeviceType(): String {
        return try {
            getDeviceTypeCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceType callback error", e)
            ""
        }
    }

    override fun setDeviceType(value: String) {
        // No-op: Set from Unity side
    }

    override fun getDeviceModel(): String {
        return try {
            getDeviceModelCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceModel callback error", e)
            ""
        }
    }

    override fun setDeviceModel(value: String) {
        // No-op: Set from Unity side
    }

    // ========================================
    // Application Information (Read from Unity)
    // ========================================

    override fun getGameVersion(): String {
        return try {
            getGameVersionCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getGameVersion callback error", e)
            ""
        }
    }

    override fun setGameVersion(value: String) {
        // No-op: Set from Unity side
    }

    override fun getDeviceLanguage(): String {
        return try {
            getDeviceLanguageCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceLanguage callback error", e)
            ""
        }
    }

    override fun setDeviceLanguage(value: String) {
        // No-op: Set from Unity side
    }

    // ========================================
    // Session Management (Read from Unity)
    // ========================================

    override fun getSessionCount(): Int {
        return try {
            // Passed through as Unity reports it, with no range check; since 0 is also the
            // fallback, a failed read looks like zero sessions.
            getSessionCountCallback.getValue()
        } catch (e: Exception) {
            Log.e(TAG, "getSessionCount callback error", e)
            0
        }
    }

    /**
     * The count changes only through Unity's IntCallback.
     */
    override fun setSessionCount(count: Int) {
        // No-op: Set from Unity side
    }

    override fun getActivateDateTimestamp(): Long {
        return try {
            // Returned unconverted, in whatever unit Unity's callback uses; 0L on failure.
            getActivateDateTimestampCallback.getValue()
        } catch (e: Exception) {
            Log.e(TAG, "getActivateDateTimestamp callback error", e)
            0L
        }
    }

    override fun setActivateDateTimestamp(value: Long) {
        // No-op: Set from Unity side
    }

    // ========================================
    // Regional and Configuration (Read from Unity)
    // ========================================

    override fun getRegion(): String {
        return try {
            // Each call goes back to Unity, so two calls in a row can return different regions if
            // Unity's value changes in between.
            getRegionCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getRegion callback error", e)
            ""
        }
    }

    override fun setRegion(value: String) {
        // No-op: Set from Unity side
    }

    override fun getTimezone(): String {
        return try {
            getTimezoneCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getTimezone callback error", e)
            ""
        }
    }

    override fun setTimezone(value: String) {
        // No-op: Set from Unity side
    }

    // ========================================
    // Technical Information (Read from Unity)
    // ========================================

    override fun getOsVersion(): String {
        return try {
            getOsVersionCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getOsVersion callback error", e)
            ""
        }
    }

    override fun setOsVersion(value: String) {
        // No-op: Set from Unity side
    }

    override fun getBuildNumber(): String {
        return try {
            getBuildNumberCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getBuildNumber callback error", e)
            ""
        }
    }

    override fun setBuildNumber(value: String) {
        // No-op: Set from Unity side
    }

    override fun getConnectionType(): String {
        return try {
            getConnectionTypeCallback.getValue() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getConnectionType callback error", e)
            ""
        }
    }

    /**
     * Discarded; getConnectionType keeps reporting Unity's value.
     */
    override fun setConnectionType(value: String) {
        // No-op: Set from Unity side
    }
}
