package adsmanager.core

interface PlatformWrapper {
    val isPayingUser: Boolean
    var firstInstallId: String?
    var activateDateTimestamp: Long
    var sessionCount: Int
    val isFirstSession: Boolean
    var deviceLanguage: String
    var deviceModel: String
    var deviceType: String
    var clientVersion: String
    var gameVersion: String?
    var region: String
    var timezone: String
    var connectionType: String
    var osVersion: String
    var buildNumber: String
    val isConsentGranted: Boolean

    /**
     * parameters is nullable, so implementations must accept events sent without a map.
     */
    fun sendAnalyticsEvent(name: String, parameters: Map<String, String>?)
}
