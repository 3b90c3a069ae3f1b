/*
 * Property form of enabledWithFallback for placement configs.
 */
package adsmanager.core.configuration

val PlacementConfig.isEnabled: Boolean
    get() = enabledWithFallback()
