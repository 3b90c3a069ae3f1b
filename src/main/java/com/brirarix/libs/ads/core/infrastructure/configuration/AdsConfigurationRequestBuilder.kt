/*
 * Builds the query parameters for a configuration request by combining device info from
 * DeviceInfoService, which arrives asynchronously, with session data read synchronously from
 * SessionService. Both sources are read inside one map step, so the session snapshot is taken when
 * the device info emits, not when the Single is built. Most values become strings through explicit
 * toString calls. Memory and identifier fields use dotted keys. Custom segmentation tags are
 * passed next to the map instead of inside it.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.Platform
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import io.reactivex.Single

internal class AdsConfigurationRequestBuilder(
    private val appId: String,
    private val sdkProvider: String,
    private val deviceInfoService: DeviceInfoService,
    private val sessionService: SessionService
) {

    /**
     * Errors from deviceInfoService.get() pass through unchanged. An exception thrown inside the
     * map lambda also reaches subscribers as an onError signal.
     */
    fun getAdsConfigurationRequest(): Single<ConfigQueryParams> =
        deviceInfoService.get().map { deviceInfo ->

            val sessionData = sessionService.get()

            // Every key is distinct, so no entry overwrites another. Enums, booleans and numbers
            // are turned into text with toString, so their format depends on those types' toString
            // output.
            val queryMap = mapOf(
                "application_id" to appId,
                "platform" to Platform.ANDROID.platform,
                "sdk_provider" to sdkProvider,
                "sdk_version" to deviceInfo.sdkVersion,
                "bundle_id" to deviceInfo.bundleId,
                "application_version" to deviceInfo.appVersion,
                "os_version" to deviceInfo.osVersion,
                "region" to deviceInfo.geoLocationInfo.region,
                "language" to deviceInfo.language,
                "device_type" to deviceInfo.deviceType.toString(),
                "timezone" to deviceInfo.timeZone.id,
                "is_jail_broken" to deviceInfo.isRooted.toString(),
                "connection_type" to deviceInfo.deviceConnectionType.toString(),
                "device_model" to deviceInfo.model,
                "fresh_install" to sessionData.freshInstall.toString(),
                "activation_date" to sessionData.activationDate,
                "build_number" to (deviceInfo.buildVersion?.toInt() ?: 0).toString(),
                "session_count" to sessionData.sessionCount.toString(),
                "days_active" to sessionData.daysActive.toString(),
                "user_type" to sessionData.userType.toConfigurationRequest(),
                "device_id.gaid" to deviceInfo.idForAdvertiser,
                "device_id.fiu" to sessionData.firstInstallId,
                "device_id.app_set_id" to deviceInfo.appSetId,
                "device.available_processors" to deviceInfo.availableProcessors.toString(),
                "device.available_memory_in_mb" to
                    deviceInfo.deviceMemory.availableMemoryInMb.toString(),
                "device.total_memory_in_mb" to
                    deviceInfo.deviceMemory.totalMemoryInMb.toString(),
                "device.low_memory_threshold_in_mb" to
                    deviceInfo.deviceMemory.lowMemoryThresholdInMb.toString(),
                "device.is_low_ram_device" to deviceInfo.deviceMemory.isLowRamDevice.toString(),
                "device.webview_package_version" to deviceInfo.webViewPackageVersion
            )
            // The tags stay separate from queryMap, so they cannot collide with or replace any of
            // the fixed keys above.
            val customSegmentation = sessionData.customSegmentationTags
            ConfigQueryParams(queryMap, customSegmentation)
        }
}
