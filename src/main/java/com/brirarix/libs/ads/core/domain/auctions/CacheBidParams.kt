/*
 * Carries everything needed to cache one bid: its ad type, placement, payload, media type, bid id
 * and orientation.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Orientation

data class CacheBidParams(
    val adType: AdType,
    val placementId: String,
    val payload: String,
    val mediaType: String,
    val bidId: String,
    val orientation: Orientation
)
