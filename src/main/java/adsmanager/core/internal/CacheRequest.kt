/*
 * Records one ad caching attempt: its fixed unit, type, mediation, strategy and floor, plus
 * mutable timing, retry and outcome fields.
 */
package adsmanager.core.internal

import adsmanager.core.AdType
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.mediation.WildAdInfo
import java.util.UUID

/**
 * lastStartTimestamp defaults to startTimestamp, and the mutable fields count toward equals and
 * hashCode.
 */
data class CacheRequest(
    val adUnitId: String,
    val adType: AdType,
    val attemptId: UUID,
    val startTimestamp: Long,
    val mediation: String,
    val strategy: CacheStrategy,
    val bidFloor: Double,
    var revenue: Double? = null,
    var provider: String? = null,
    var result: CacheResult? = null,
    var adInfo: WildAdInfo? = null,
    var lastStartTimestamp: Long = startTimestamp,
    var retryCount: Int = 0,
    var finishTimestamp: Long? = null,
    var error: Throwable? = null
)
