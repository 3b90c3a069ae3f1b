/*
 * One mediation ad unit, identified by its serializable ad unit id.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitConfig(
    val adUnitId: String
)
