package com.brirarix.renderer.infrastructure.mraid

import android.content.res.Resources
import android.webkit.JavascriptInterface
import com.brirarix.renderer.domain.mraid.MraidRenderer

/**
 * The object JsFacade's script calls as JsAdInterface. Screen sizes are in dp.
 */
class MraidJsInterface(private val renderer: MraidRenderer, private val resources: Resources) {

    @JavascriptInterface
    fun close() = renderer.close()

    @JavascriptInterface
    fun open(link: String) = renderer.open(link)

    @JavascriptInterface
    fun expand() = renderer.expand()

    @JavascriptInterface
    fun getState(): String = renderer.state

    @JavascriptInterface
    fun getVersion(): String = MraidRenderer.MRAID_VERSION

    /** The screen draws no close button of its own, so there is none to hide. */
    @JavascriptInterface
    fun useCustomClose(@Suppress("UNUSED_PARAMETER") value: Boolean) {
    }

    @JavascriptInterface
    fun getScreenWidth(): Int = resources.displayMetrics.let { (it.widthPixels / it.density).toInt() }

    @JavascriptInterface
    fun getScreenHeight(): Int = resources.displayMetrics.let { (it.heightPixels / it.density).toInt() }
}
