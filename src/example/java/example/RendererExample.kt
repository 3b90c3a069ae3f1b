/*
 * Runs the advertising id lookup, then an MRAID ad and a VAST ad. A renderer's show only records
 * an Intent, which the example takes with nextStartedActivity and builds into the activity. For
 * MRAID, the page load is signalled by hand and the interface object registered under
 * JsFacade.className is called directly. For VAST, a generated WAV file plays while idle moves the
 * main-looper clock 10 ms at a time until the skip button shows, printing each new countdown text.
 */
package example

import android.animation.ValueAnimator
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brirarix.ads.unity.tools.AdvertisementService
import com.brirarix.renderer.R
import com.brirarix.renderer.domain.mraid.MraidRenderer
import com.brirarix.renderer.domain.mraid.views.MraidWebViewActivity
import com.brirarix.renderer.domain.vast.VastRenderer
import com.brirarix.renderer.domain.vast.views.VastVideoPlayerActivity
import com.brirarix.renderer.infrastructure.mraid.JsFacade
import com.brirarix.renderer.infrastructure.mraid.MraidJsInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The in-house renderer: Unity asks for the advertising id; the renderer's caller registers an
 * MRAID and a VAST ad and starts their screens (Robolectric records started screens, so the
 * example builds each one from the recorded Intent). The creative's part (mraid.open/close) is
 * played through the JsAdInterface object, as the page's script would call it.
 */
object RendererExample {
    fun run(activity: Activity) {
        var gaid: String? = null
        // Joining the thread makes the value it wrote to gaid visible here before printing.
        Thread { gaid = AdvertisementService().getAdvertisingId(activity) }.apply { start(); join() }
        println("Renderer: advertising id = $gaid")

        val mraid = MraidRenderer("example-mraid", "<a onclick=\"mraid.open('https://ads.example/landing')\">Play</a>") {
            println("Renderer: MRAID event $it")
        }
        mraid.show(activity)
        val mraidScreen = Robolectric.buildActivity(MraidWebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // This is read after the screen's setup. The !! throws if the renderer's WebView is still
        // null.
        val webView = mraid.webView.webView!!
        // Robolectric's WebView does not load or run the page, so the client's onPageFinished is
        // called directly.
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        println("Renderer: WebView loaded ${shadowOf(webView).lastLoadDataWithBaseURL.data.length} chars, last script ${shadowOf(webView).lastEvaluatedJavascript}")
        // The cast throws if the object registered under that name is not an MraidJsInterface.
        val bridge = shadowOf(webView).getJavascriptInterface(JsFacade.className) as MraidJsInterface
        println("Renderer: mraid state ${bridge.getState()}, screen ${bridge.getScreenWidth()}x${bridge.getScreenHeight()} dp")
        bridge.open("https://ads.example/landing")
        idle(0)
        // This is null when the MRAID screen started nothing after open.
        println("Renderer: MRAID screen opened ${shadowOf(mraidScreen.get()).nextStartedActivity?.data}")
        bridge.close()
        idle(0)
        println("Renderer: MRAID screen finishing = ${mraidScreen.get().isFinishing}")
        // Takes the MRAID screen through its remaining lifecycle before the VAST part begins.
        mraidScreen.pause().stop().destroy()

        // Robolectric moves the clock on with each animation frame: let the progress bar's animations end at once.
        ValueAnimator.setDurationScale(0f)
        val vast = VastRenderer("example-vast", Uri.fromFile(clip(5)).toString(),
            "https://play.google.com/store/apps/details?id=com.game.example", 2_000) {
            println("Renderer: VAST event $it")
        }
        vast.show(activity)
        val vastScreen = Robolectric.buildActivity(VastVideoPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val skip = vastScreen.findViewById<View>(R.id.skip_button)
        val countdown = vastScreen.findViewById<TextView>(R.id.progress_text_view)
        var shown = ""
        // The loop allows up to 3,000 steps of 10 ms, that is 30 s of looper time. It stops early
        // once skip is visible and prints the countdown only when its text changes.
        for (step in 0 until 3_000) {
            if (skip.visibility == View.VISIBLE) break
            if (countdown.text.toString() != shown) {
                shown = countdown.text.toString()
                println("Renderer: VAST countdown $shown")
            }
            idle(10)
        }
        println("Renderer: VAST skip button visible = ${skip.visibility == View.VISIBLE}")
        vastScreen.findViewById<View>(R.id.learn_more_button).performClick()
        // This is null when the learn more click started no activity.
        println("Renderer: VAST learn more opened ${shadowOf(vastScreen).nextStartedActivity?.data}")
        skip.performClick()
        println("Renderer: VAST screen finishing = ${vastScreen.isFinishing}")
    }

    /**
     * The 2 ms sleep gives other threads a moment before the looper's clock moves on by ms and its
     * due tasks run. idle(0) runs only tasks that are due now.
     */
    private fun idle(ms: Long) {
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** A silent mono 8 kHz mu-law WAV clip standing in for the ad's media file. */
    private fun clip(seconds: Int): File {
        // One byte per sample at 8,000 samples a second gives 8,000 bytes a second, so 5 s gives
        // 40,000 data bytes after a 44-byte header. The RIFF size field, 36 + size, is the file
        // length minus its first 8 bytes.
        val size = 8000 * seconds
        val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size).put(ByteArray(size) { 0xFF.toByte() })
        // The temp file is deleted when the JVM exits.
        return File.createTempFile("clip", ".wav").apply { writeBytes(wav.array()); deleteOnExit() }
    }
}
