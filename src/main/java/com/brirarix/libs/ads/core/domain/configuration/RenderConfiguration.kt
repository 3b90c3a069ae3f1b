/*
 * Carries a render mode as a free-form string value.
 */
package com.brirarix.libs.ads.core.domain.configuration

internal data class RenderConfiguration (val mode: String)
