/*
 * Checks BannerView's first layout. It picks the MEDIUM fixed size from the space measured in dp.
 * It passes the pixel size to the adaptive call and then loads, each exactly once. A later, larger
 * layout adds no calls.
 */
package com.brirarix.ads

import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class BannerViewTest {

    @Test
    fun picksTheLargestSizeThatFitsOnce() {
        val calls = mutableListOf<String>()
        val context = RuntimeEnvironment.getApplication()
        val banner = object : BannerView(context) {
            override fun onDestroyAd() {}
            override fun onSetBannerSize(bannerSize: BannerSize) { calls += bannerSize.name }
            override fun onSetAdaptiveBannerSize(width: Int, height: Int) { calls += "${width}x$height" }
            override fun onLoadAd() { calls += "load" }
        }
        // Adding the banner to the layout gives it layout params with a width of 1 px, which the
        // last assertion reads back.
        RelativeLayout(context).addView(banner, RelativeLayout.LayoutParams(1, 1))

        // 1000x130 px at density 2 is 500x65 dp: MEDIUM (468x60) fits, LARGE (728x90) does not.
        banner.layout(0, 0, 1000, 130)
        // A second layout, now wide enough for LARGE, must neither pick a size again nor load
        // again.
        banner.layout(0, 0, 1600, 200)
        assertEquals(listOf("MEDIUM", "1000x130", "load"), calls)
        // The params width ends at the 1000 px of the first layout, not the 1 px the view was
        // added with.
        assertEquals(1000, banner.layoutParams.width)
    }
}
