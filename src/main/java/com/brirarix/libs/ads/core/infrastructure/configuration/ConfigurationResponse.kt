/*
 * Holds the parsed configuration payload, filling each property from the JSON key named in its
 * @SerializedName annotation, so Kotlin names can differ from wire names such as
 * min_time_between_opportunities_in_milliseconds. Nested sections such as media types, providers,
 * waterfalls, segments and game placements are parsed into their own response types. Every
 * property is nullable, so a key missing from the JSON leaves null rather than failing the parse,
 * and every reader must handle null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Being a data class gives value-based equals, hashCode and copy over all fields. Because
 * experiments is declared as Map<String, Any>, Gson picks value types at runtime, so JSON numbers
 * arrive as Double and nested objects as maps.
 */
internal data class ConfigurationResponse (

  @SerializedName("ads_enabled")
  val adsEnabled: Boolean?,

  @SerializedName("ads_disabled_reasons")
  val adsDisabledReasons: List<String>?,

  @SerializedName("test_mode_status")
  val testModeStatus: String?,

  @SerializedName("publisher_id")
  val publisherId: String?,

  @SerializedName("application_id")
  val applicationId: String?,

  @SerializedName("sdk_provider")
  val sdkProvider: String?,

  @SerializedName("sdk_version")
  val sdkVersion: String?,

  @SerializedName("platform")
  val platform: String?,

  @SerializedName("media_types")
  val mediaTypes: ConfigurationResponseMediaTypes?,

  @SerializedName("providers")
  val providers: List<ConfigurationResponseProviders>?,

  @SerializedName("waterfalls")
  val waterfalls: ConfigurationResponseWaterfalls?,

  @SerializedName("real_time_bidding")
  val realTimeBidding: ConfigurationResponseRealTimeBidding?,

  @SerializedName("crosspromo")
  val crosspromo: ConfigurationResponseCrosspromo?,

  @SerializedName("sdk_logging_configuration")
  val sdkLogginConfiguration: ConfigurationResponseSdkLogging?,

  @SerializedName("provider_initialization")
  val providerInitialization: ConfigurationProviderInitialization?,

  @SerializedName("segments")
  val segments: ConfigurationSegments?,

  @SerializedName("min_time_between_opportunities_in_milliseconds")
  val minTimeBetweenOpportunitiesInMilliseconds: Long?,

  @SerializedName("experiments")
  val experiments: Map<String, Any>?,

  @SerializedName("features")
  val features: ConfigurationFeatures?,

  @SerializedName("applied_segments")
  val appliedSegments: List<AppliedSegment>?,

  @SerializedName("allowed_events")
  val allowedEvents: List<String>?,

  @SerializedName("game_placements")
  val gamePlacements: Map<String, ConfigurationGamePlacement>?,

  @SerializedName("orientation")
  val orientation: String?
)
