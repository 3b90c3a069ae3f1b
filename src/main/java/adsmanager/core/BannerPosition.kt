/*
 * Lists the four screen edges a banner can be anchored to.
 */
package adsmanager.core

enum class BannerPosition {
    TOP,
    BOTTOM,
    RIGHT,
    LEFT
}
