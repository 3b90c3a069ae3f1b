/*
 * Gson model for banner settings in the configuration response. Every property is nullable, and
 * keys missing from the JSON stay null, so callers must supply their own defaults.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * ignoreStopRotation holds the raw string from "status_ignoring_stop_rotation", not a Boolean. The
 * timing fields are millisecond Int values.
 */
internal data class ConfigurationBanner(
    @SerializedName("status")
    val status: String?,

    @SerializedName("status_for_paying_users")
    val statusForPayingUser: String?,

    @SerializedName("status_first_session")
    val statusFirstSession: String?,

    @SerializedName("status_ignoring_stop_rotation")
    val ignoreStopRotation: String?,

    @SerializedName("cache_timeout_in_milliseconds")
    val cacheTimeoutInMilliseconds: Int?,

    @SerializedName("max_cache_retries")
    val maxCacheRetries: Int?,

    @SerializedName("time_between_reloads_in_milliseconds")
    val timeBetweenReloadsInMilliseconds: Int?,

    @SerializedName("auction_wait_timeout_in_milliseconds")
    val auctionWaitTimeoutInMilliseconds: Int?,

    @SerializedName("sdk_mode")
    val sdkMode: String?
)
