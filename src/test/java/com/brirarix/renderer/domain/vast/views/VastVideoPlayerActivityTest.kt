/*
 * Plays a generated silent six-second clip through VastRenderer and VastVideoPlayerActivity on a
 * stepped clock. The test checks that the progress bar gets the clip length and that the countdown
 * falls. The skip button appears only after a delay. Learn more opens the click URL, skip finishes
 * the screen, and the renderer reports start, click, skip and close in that order.
 */
package com.brirarix.renderer.domain.vast.views

import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.brirarix.renderer.R
import com.brirarix.renderer.domain.vast.VastRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VastVideoPlayerActivityTest {

    /** A silent mono 8 kHz mu-law WAV clip. */
    private fun clip(seconds: Int): File {
        // One byte per sample at 8000 samples a second gives 8000 bytes per second, so 6 s is
        // 48000 data bytes.
        val size = 8000 * seconds
        // The buffer holds the 44-byte header plus the data. The RIFF size is 36 plus the data
        // size: the header minus its first 8 bytes.
        val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size).put(ByteArray(size) { 0xFF.toByte() })
        // The temp file is removed when the JVM exits.
        return File.createTempFile("clip", ".wav").apply { writeBytes(wav.array()); deleteOnExit() }
    }

    /** Moves the clock in 10 ms steps, giving the player's threads time to work, until done. */
    private fun runUntil(maxMs: Long, done: () -> Boolean) {
        // elapsed counts stepped clock time, not wall time. The 2 ms real sleep each step lets the
        // player's own threads make progress.
        var elapsed = 0L
        while (!done() && elapsed < maxMs) {
            Thread.sleep(2)
            // Moves the main looper's clock 10 ms ahead and runs every task that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            elapsed += 10
        }
    }

    @Test
    fun playsCountsDownSkipsAndOpensTheClickUrl() {
        // Animations end at once: Robolectric moves the clock on with each frame they ask for.
        ValueAnimator.setDurationScale(0f)
        val app = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        val clickUrl = "https://play.google.com/store/apps/details?id=com.game.example"
        // The listener appends each event name the renderer reports to events.
        VastRenderer("vast", Uri.fromFile(clip(6)).toString(), clickUrl, 2_000) { events += it }.show(app)
        val activity = Robolectric.buildActivity(VastVideoPlayerActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
        val bar = activity.findViewById<ProgressBar>(R.id.progress_circular)
        val skip = activity.findViewById<View>(R.id.skip_button)
        val countdown = activity.findViewById<TextView>(R.id.progress_text_view)

        // bar.max becomes 6000 once the clip's length is known. The 60-second bound leaves room
        // for a slow player start.
        runUntil(60_000) { bar.max == 6_000 }
        assertEquals(6_000, bar.max)
        // Steps 1500 ms unconditionally: the skip button must still be hidden at that point.
        runUntil(1_500) { false }
        assertEquals(View.GONE, skip.visibility)
        // The countdown text is a whole number, read now to compare against later.
        val early = countdown.text.toString().toInt()
        // Within 1600 more ms of stepped clock, the skip button must appear.
        runUntil(1_600) { skip.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, skip.visibility)
        assertTrue(countdown.text.toString().toInt() < early)

        activity.findViewById<View>(R.id.learn_more_button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(clickUrl), opened.data)

        skip.performClick()
        assertTrue(activity.isFinishing)
        // Click comes from learn more. Skip is followed by close because skipping finishes the
        // screen.
        assertEquals(listOf("start", "click", "skip", "close"), events)
    }
}
