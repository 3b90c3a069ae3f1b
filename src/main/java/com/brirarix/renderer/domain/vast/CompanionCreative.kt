/*
 * Holds one companion creative's resource URL with its optional tracking, click-through and
 * click-tracking models.
 */
package com.brirarix.renderer.domain.vast

import com.brirarix.renderer.domain.vast.model.CompanionClickThrough
import com.brirarix.renderer.domain.vast.model.CompanionClickTracking
import com.brirarix.renderer.domain.vast.model.Tracking

internal data class CompanionCreative (
        val url: String,
        val tracking: List<Tracking>? = null,
        val clickThrough: CompanionClickThrough? = null,
        val clickTracking: CompanionClickTracking? = null
) {

  /**
   * These unwrap the optional click models to their values, and each is null when its source model
   * is null.
   */
  val companionClick = clickThrough?.value
  val companionClickTracking = clickTracking?.value
}
