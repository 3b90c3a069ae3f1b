/*
 * Contract for per-placement rule checks. It extends ConfigObserver to receive WildAdsConfig and
 * answers canShowPlacement with an optional AdError. It also tracks daily impression counts and
 * their reset timer, and follows the app lifecycle through onStart and onStop.
 */
package adsmanager.core

import adsmanager.core.configuration.ConfigObserver
import adsmanager.core.configuration.WildAdsConfig

import androidx.lifecycle.LifecycleOwner

interface IPlacementManager : ConfigObserver {
    val adsConfig: WildAdsConfig?
    val allPlacementStates: List<PlacementState>?

    fun adClosed(placementId: String, adType: AdType)
    fun canShowPlacement(placement: String, adType: AdType): AdError?
    fun getPlacementState(placementId: String, adType: AdType): PlacementState?
    fun secondsToResetDailyImpressionCount(): Int
    fun incrementImpressionCount(placementId: String)

    // Lifecycle callbacks
    fun onStop(owner: LifecycleOwner)
    fun onStart(owner: LifecycleOwner)
}
