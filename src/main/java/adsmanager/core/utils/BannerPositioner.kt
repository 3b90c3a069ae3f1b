/*
 * Picks a concrete banner edge from an auto-position mode and the current display rotation of the
 * given activity. The rotation is read once per call, so the result only reflects the orientation
 * at that moment and must be recomputed after the screen rotates.
 */
package adsmanager.core.utils

import adsmanager.core.BannerAutoPosition
import adsmanager.core.BannerPosition

import android.app.Activity
import android.view.Surface

class BannerPositioner {
    companion object {
        fun getBannerPosition(context: Activity, autoPosition : BannerAutoPosition): BannerPosition {
            // Rotation is one of the Surface.ROTATION_* constants, compared directly below.
            val rotation = context.windowManager.defaultDisplay.rotation

            when (autoPosition) {
                // Only ROTATION_270 gives LEFT; every other rotation, portrait included, gives
                // RIGHT.
                BannerAutoPosition.LEFT_RIGHT ->
                    return if (rotation == Surface.ROTATION_270) {
                        BannerPosition.LEFT
                    } else {
                        BannerPosition.RIGHT
                    }
                // Only ROTATION_180 gives TOP; all others give BOTTOM.
                BannerAutoPosition.TOP_BOTTOM ->
                    return if (rotation == Surface.ROTATION_180) {
                        BannerPosition.TOP
                    } else {
                        BannerPosition.BOTTOM
                    }
            }
        }
    }
}
