/*
 * Builds the shared analytics parameter map from one asynchronous device-info lookup, combined
 * with the current time, the SDK version and the session state. Those last three are read inside
 * the map step, so they reflect the moment the device info is emitted. The map is delivered as a
 * Single.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.analytics.SDKVersionService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider
import io.reactivex.Single

class CadsBaseParamsAnalyticsMapper(
    private val deviceInfoService: DeviceInfoService,
    private val timer: Timer,
    private val sessionService: SessionService,
    private val sdkVersionService: SDKVersionService
) {

    fun get(): Single<Map<String, Any>> {
        return deviceInfoService.get().map { deviceInfo ->
            val timestamp = timer.currentTimeMillis()
            val sessionInfo = sessionService.get()
            // Nested session data, the segmentation tags and the extra info, is flattened to JSON
            // strings with the shared Gson instance. Enum-like values go through toTrackingValue.
            mutableMapOf<String, Any>(
                "adsTimestamp" to timestamp,
                "sdkVersion" to sdkVersionService.get(),
                "country" to deviceInfo.geoLocationInfo.country,
                "connection_type" to deviceInfo.deviceConnectionType.toTrackingValue(),
                "userType" to sessionInfo.userType.toTrackingValue(),
                "customSegmentationTags" to GsonProvider.gsonInstance.toJson(sessionInfo.customSegmentationTags),
                "id_for_vendor" to deviceInfo.idForAdvertiser,
                "extraInfo" to GsonProvider.gsonInstance.toJson(sessionService.get().extraInfo),
                "deviceType" to deviceInfo.deviceType.toTrackingValue(),
                "isLowRamDevice" to deviceInfo.deviceMemory.isLowRamDevice()
            )
        }
    }
}
