package adsmanager.core.utils

import adsmanager.core.BannerAutoPosition
import adsmanager.core.BannerPosition

import android.app.Activity

class BannerPositioner {
    companion object {
        fun getBannerPosition(context: Activity, autoPosition : BannerAutoPosition): BannerPosition {
            val rotation = context.windowManager.defaultDisplay.rotation

            when (autoPosition) {
                // Rotation 3 is Surface.ROTATION_270 and gives LEFT; every other rotation,
                // portrait included, gives RIGHT.
                BannerAutoPosition.LEFT_RIGHT ->
                    return if (rotation == 3) {
                        BannerPosition.LEFT
                    } else {
                        BannerPosition.RIGHT
                    }
                // Only rotation 2, Surface.ROTATION_180, gives TOP; all others give BOTTOM.
                BannerAutoPosition.TOP_BOTTOM ->
                    return if (rotation == 2) {
                        BannerPosition.TOP
                    } else {
                        BannerPosition.BOTTOM
                    }
            }
        }
    }
}
