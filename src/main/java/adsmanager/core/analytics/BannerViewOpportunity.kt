/*
 * Identifies one banner placement opportunity; its id and timestamp are set in the class body, so
 * equals and copy ignore them.
 */
package adsmanager.core.analytics

import adsmanager.core.AdType

import java.util.UUID

data class BannerViewOpportunity(
    val placementName: String,
) {
    val id: UUID = UUID.randomUUID()
    val timestamp: Long = System.currentTimeMillis()
    val adType: AdType = AdType.BANNER
}
