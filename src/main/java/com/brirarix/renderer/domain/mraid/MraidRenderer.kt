/*
 * show registers the renderer and starts the screen with its id. onWebViewStarted and
 * onWebViewClosed frame the ad's life: the first sends the MRAID ready and default-state calls,
 * and the second hides, destroys the WebView and unregisters. close, open and expand arrive from
 * the JavaScript bridge and are posted to the main looper before they touch listeners or scripts.
 * state is volatile because the bridge's getState reads it off the main thread.
 */
package com.brirarix.renderer.domain.mraid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brirarix.renderer.Renderer
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.mraid.views.MraidWebViewActivity
import com.brirarix.renderer.infrastructure.mraid.MraidWebView

/**
 * Shows an MRAID creative (HTML markup) full screen in MraidWebViewActivity. The listener gets
 * "shown", "clicked" and "closed".
 */
class MraidRenderer(
    override val id: String,
    markup: String,
    override val orientation: Renderer.Orientation = Renderer.Orientation.Auto,
    private val listener: (String) -> Unit = {}
) : Renderer {

    // The wrapper needs no Context; the real WebView is built when a screen first attaches it.
    val webView = MraidWebView(this, markup)

    /** MRAID state: loading, default, expanded or hidden. */
    @Volatile
    internal var state = "loading"

    private val mainHandler = Handler(Looper.getMainLooper())
    private var onUserClosedAd: () -> Unit = {}
    private var onUserClickedAd: (String) -> Unit = {}
    private var onPageError: () -> Unit = {}

    fun show(context: Context) {
        RendererLocator.register(this)
        val intent = Intent(context, MraidWebViewActivity::class.java).putExtra("id", id)
        // A non-Activity context needs NEW_TASK, or startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun setOnUserClosedAdListener(listener: () -> Unit) {
        onUserClosedAd = listener
    }

    fun setOnUserClickedAdListener(listener: (String) -> Unit) {
        onUserClickedAd = listener
    }

    fun setOnPageErrorListener(listener: () -> Unit) {
        onPageError = listener
    }

    fun onWebViewStarted() {
        state = "default"
        // MraidWebView queues these until the page loads, so the creative gets ready, stateChange
        // and viewableChange in this order.
        webView.evaluate("mraid.call('ready')")
        webView.evaluate("mraid.call('stateChange', 'default')")
        webView.evaluate("mraid.call('viewableChange', true)")
        listener("shown")
    }

    fun onWebViewClosed() {
        state = "hidden"
        // After this, webView is null and later evaluate calls are dropped.
        webView.destroy()
        RendererLocator.unregister(this)
        listener("closed")
    }

    // Called from the JavaScript bridge thread.
    internal fun close() {
        // Posted so the user's close listener runs on the main thread, not the bridge thread.
        mainHandler.post { onUserClosedAd() }
    }

    internal fun open(url: String) {
        mainHandler.post {
            listener("clicked")
            onUserClickedAd(url)
        }
    }

    internal fun expand() {
        mainHandler.post {
            state = "expanded"
            webView.evaluate("mraid.call('stateChange', 'expanded')")
        }
    }

    internal fun pageError() {
        // Not posted: it is called from MraidWebView's onReceivedError, which already runs on the
        // WebView's thread.
        onPageError()
    }

    companion object {
        /**
         * VERSION goes into the JsFacade script; MRAID_VERSION is what getVersion reports to the
         * creative.
         */
        const val VERSION = "1.0"
        const val MRAID_VERSION = "2.0"
    }
}
