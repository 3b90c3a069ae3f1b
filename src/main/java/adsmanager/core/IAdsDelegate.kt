/*
 * Host-side callbacks: one answers a display attempt with an optional AdError, and the others
 * report closes, impressions and caching per ad type.
 */
package adsmanager.core

import adsmanager.core.internal.AdReward
import adsmanager.core.mediation.AdImpressionData

interface IAdsDelegate {
    fun evaluateDisplayAttempt(adType: AdType, placementId: String): AdError?
    fun adClosed(adType: AdType, placementId: String, reward: AdReward?)
    fun adImpression(adImpressionData: AdImpressionData)
    fun adCache(adType: AdType)
}
