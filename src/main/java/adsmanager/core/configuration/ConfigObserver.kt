package adsmanager.core.configuration

/**
 * Receives each newly applied ads configuration.
 */
interface ConfigObserver {
    fun onConfigurationChanged(newConfig: WildAdsConfig)
}
