/*
 * Contract for a full-screen ad whose load suspends until an AdResult of WildAdInfo and whose show
 * takes a listener and placement id, exposing readiness, revenue and shown state.
 */
package adsmanager.core.mediation

import adsmanager.core.AdType
import adsmanager.core.utils.AdResult

interface IWildFullScreenAd {
    val adUnitId: String
    val revenue: Double
    val adInfo: WildAdInfo?
    val adType: AdType
    var isBeingShown: Boolean
    val isReady: Boolean

    suspend fun load(): AdResult<WildAdInfo>
    fun setListener(listener: IWildFullScreenAdListener)
    fun show(
        listener: IWildFullScreenAdListener,
        placementId: String
    )
    fun removeListener()
}
