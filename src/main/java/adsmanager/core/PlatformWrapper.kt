/*
 * Declares the calls through which the host platform supplies paying and consent status, session
 * data, device and build details, and analytics event sending. Most device and build values come
 * as getter and setter pairs of strings. The activation timestamp and the session count are typed
 * pairs instead.
 */
package adsmanager.core

interface PlatformWrapper {
    fun isPayingUser(): Boolean
    fun getFirstInstallId(): String
    fun getActivateDateTimestamp(): Long
    fun setActivateDateTimestamp(value: Long)
    fun getSessionCount(): Int
    fun setSessionCount(count: Int)
    /**
     * This is kept apart from getSessionCount, so each implementation decides how a first session
     * is recognised.
     */
    fun isFirstSession(): Boolean
    fun getDeviceLanguage(): String
    fun setDeviceLanguage(value: String)
    fun getDeviceModel(): String
    fun setDeviceModel(value: String)
    fun getDeviceType(): String
    fun setDeviceType(value: String)
    fun getClientVersion(): String
    fun setClientVersion(value: String)
    fun getGameVersion(): String
    fun setGameVersion(value: String)
    fun getRegion(): String
    fun setRegion(value: String)
    fun getTimezone(): String
    fun setTimezone(value: String)
    fun getConnectionType(): String
    fun setConnectionType(value: String)
    fun getOsVersion(): String
    fun setOsVersion(value: String)
    fun getBuildNumber(): String
    fun setBuildNumber(value: String)
    fun isConsentGranted(): Boolean

    /**
     * Every event is sent with a map, which may be empty.
     */
    fun sendAnalyticsEvent(name: String, parameters: Map<String, String>)
}
