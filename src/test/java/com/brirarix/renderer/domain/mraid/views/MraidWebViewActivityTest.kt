/*
 * Drives MraidRenderer through MraidWebViewActivity. start shows a renderer, takes the intent that
 * show started, and builds the activity from that intent. The tests then cover orientation, page
 * content, the script bridge, link opening, closing, and page errors. They also check that an id
 * matching no renderer finishes both the MRAID and VAST activities.
 */
package com.brirarix.renderer.domain.mraid.views

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brirarix.renderer.Renderer
import com.brirarix.renderer.domain.mraid.MraidRenderer
import com.brirarix.renderer.domain.vast.views.VastVideoPlayerActivity
import com.brirarix.renderer.infrastructure.mraid.JsFacade
import com.brirarix.renderer.infrastructure.mraid.MraidJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MraidWebViewActivityTest {
    /**
     * Collects, in order, the strings each renderer hands to its callback.
     */
    private val events = mutableListOf<String>()

    /**
     * The activity is built from the intent show started, so it receives the id this renderer was
     * created with.
     */
    private fun start(id: String, orientation: Renderer.Orientation = Renderer.Orientation.Auto): Pair<MraidWebViewActivity, WebView> {
        val app = RuntimeEnvironment.getApplication()
        val renderer = MraidRenderer(id, "<div id='ad'>Play now</div>", orientation) { events += it }
        renderer.show(app)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(MraidWebViewActivity::class.java, intent).setup().get()
        return activity to renderer.webView.webView!!
    }

    /**
     * Fetches the object added to the web view under JsFacade.className, the one the creative's
     * script calls.
     */
    private fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface(JsFacade.className) as MraidJsInterface

    @Test
    fun registeredCreativeShowsInTheWebView() {
        val (activity, webView) = start("mraid-show", Renderer.Orientation.Portrait)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.requestedOrientation)
        val shadow = shadowOf(webView)
        val html = shadow.lastLoadDataWithBaseURL.data
        // The loaded page is the facade script for this version, followed by the creative's
        // markup.
        assertTrue(html.startsWith(JsFacade.facade(MraidRenderer.VERSION)) && html.endsWith("Play now</div>"))
        assertTrue(webView.settings.javaScriptEnabled)
        // Simulates the page finishing its load; the activity then tells the creative it is
        // viewable.
        shadow.webViewClient.onPageFinished(webView, "about:blank")
        assertEquals("mraid.call('viewableChange', true)", shadow.lastEvaluatedJavascript)
        assertEquals("default", bridge(webView).getState())
        assertEquals(listOf("shown"), events)
    }

    @Test
    fun creativeOpensAndClosesAndPageErrorCloses() {
        val (activity, webView) = start("mraid-click")
        bridge(webView).open("https://ads.example/landing")
        // Idling the main looper runs any work the bridge call left queued there before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://ads.example/landing"), opened.data)
        // Opening a link leaves the ad on screen; only close finishes it.
        assertFalse(activity.isFinishing)
        bridge(webView).close()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        // A second renderer with its own id, so the error case starts from a fresh activity.
        val (failing, failingView) = start("mraid-error")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("about:blank")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // A host-lookup error on the main-frame request finishes the activity without any bridge
        // call.
        shadowOf(failingView).webViewClient.onReceivedError(failingView, request, error)
        assertTrue(failing.isFinishing)
    }

    @Test
    fun unknownIdClosesEitherScreen() {
        // "nobody" matches no renderer, so each activity finishes during setup.
        val intent = Intent().putExtra("id", "nobody")
        assertTrue(Robolectric.buildActivity(MraidWebViewActivity::class.java, intent).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(VastVideoPlayerActivity::class.java, intent).setup().get().isFinishing)
    }
}
