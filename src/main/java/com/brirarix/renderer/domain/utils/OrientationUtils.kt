/*
 * Maps a renderer orientation to the Android constant used to fix an activity's rotation.
 */
package com.brirarix.renderer.domain.utils

import android.content.pm.ActivityInfo
import com.brirarix.renderer.Renderer

object OrientationUtils {

  @Suppress("MagicNumber")
  fun getCurrentOrientation(orientation: Renderer.Orientation): Int = when (orientation) {
    // Portrait and Landscape each keep their orientation, and any other value locks the current
    // rotation.
    Renderer.Orientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    Renderer.Orientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    else -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
  }
}
