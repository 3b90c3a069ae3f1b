/*
 * Public Gson model that holds a single nullable render mode string.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationRender(
    @SerializedName("mode")
    val mode: String?
)
