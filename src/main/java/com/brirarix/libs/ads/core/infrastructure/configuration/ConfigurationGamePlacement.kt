/*
 * Gson model that pairs a placement name with its media-type settings. Either one is null when its
 * key is missing.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

internal data class ConfigurationGamePlacement(
    @SerializedName("name")
    val name: String?,

    @SerializedName("media_types")
    val mediaTypes: ConfigurationResponseMediaTypes?
)
