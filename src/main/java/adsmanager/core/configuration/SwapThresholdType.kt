package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Which revenue threshold the alternative ad must beat to be swapped in.
 */
@Serializable
enum class SwapThresholdType {
    PERCENTAGE,
    FIXED,
    PERCENTAGE_AND_FIXED
}
