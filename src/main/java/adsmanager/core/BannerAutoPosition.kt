/*
 * Serializable pair of screen edges that showBanner takes for automatic banner placement.
 */
package adsmanager.core

import kotlinx.serialization.Serializable

@Serializable
enum class BannerAutoPosition {
    TOP_BOTTOM,
    LEFT_RIGHT
}
