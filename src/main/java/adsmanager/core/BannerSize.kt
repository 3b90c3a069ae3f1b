/*
 * Names the four banner size formats as plain enum constants.
 */
package adsmanager.core

enum class BannerSize {
    BANNER,
    LARGE,
    MEDIUM_RECTANGLE,
    SMART
}
