/*
 * An abstract RelativeLayout that waits for its first size change, picks a banner size from what
 * fits, pins its layout params to the new width and height, and then calls subclass hooks in a
 * fixed order to apply the size and load an ad. Sizing happens only once, and later size changes
 * are ignored. destroy() only forwards to onDestroyAd.
 */
package com.brirarix.ads

import android.content.Context
import android.widget.RelativeLayout

abstract class BannerView : RelativeLayout {

    /**
     * The list is checked in this order and the first entry that fits is chosen, so the order
     * decides which size is picked.
     */
    private val bannerSizes = listOf(
        BannerSize.LARGE,
        BannerSize.MEDIUM,
        BannerSize.SMALL
    )

    /**
     * This stays null until the first onSizeChanged, and once it is set, later resizes do nothing.
     */
    private var bannerSize: BannerSize? = null

    constructor(context: Context) : super(context)

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (bannerSize == null) {

            bannerSize = getBiggestBannerSizeForView(
                width,
                height,
                context
            ).also {
                // The cast throws ClassCastException if the parent supplied params of another
                // type.
                val params =
                    layoutParams as LayoutParams
                params.height = height
                params.width = width
                layoutParams = params
                // Subclasses receive the banner size and then the adaptive size before onLoadAd,
                // so both are known when the ad is loaded.
                onSetBannerSize(it)
                onSetAdaptiveBannerSize(width, height)
                onLoadAd()
            }
        }
    }

    private fun getBiggestBannerSizeForView(width: Int, height: Int, context: Context): BannerSize {
        val density = context.resources.displayMetrics.density
        // Pixels are converted to dp and truncated, so a height of 150 px at density 3.0 gives 50
        // dp.
        val adjustedHeight = (height / density).toInt()
        val adjustedWidth = (width / density).toInt()

        // If no entry fits both width and height, SMALL is returned anyway.
        return bannerSizes
                .firstOrNull {
                    adjustedWidth >= it.width && adjustedHeight >= it.height
                } ?: BannerSize.SMALL
    }


    open fun onSetAdaptiveBannerSize(width: Int, height: Int) {
    }

    fun destroy() {
        onDestroyAd()
    }

    abstract fun onDestroyAd()

    abstract fun onSetBannerSize(bannerSize: BannerSize)

    abstract fun onLoadAd()
}
