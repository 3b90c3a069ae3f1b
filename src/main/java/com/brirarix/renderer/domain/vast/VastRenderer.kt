/*
 * show must come first: it keeps the application context, registers the renderer and starts the
 * player screen. The screen's callbacks then drive the rest. Creation builds an ExoPlayer that
 * starts loading, the first READY hands the player to the view, resume plays and starts a
 * once-a-second tick, and pause stops both. Completion, a playback error or a skip all end in
 * close, which releases the player, closes the view, unregisters and reports "close" last.
 */
package com.brirarix.renderer.domain.vast

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brirarix.renderer.Renderer
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.vast.views.VastVideoPlayerActivity
import com.brirarix.renderer.domain.vast.views.VastVideoView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

/**
 * Plays a VAST media file full screen in VastVideoPlayerActivity. The skip button shows once
 * playback reaches skipOffsetMs (never when null). The listener gets "start", "pause", "resume",
 * "click", "skip", "complete", "error" and "close".
 */
class VastRenderer(
    override val id: String,
    private val mediaUrl: String,
    private val clickThroughUrl: String? = null,
    private val skipOffsetMs: Long? = null,
    override val orientation: Renderer.Orientation = Renderer.Orientation.Auto,
    private val listener: (String) -> Unit = {}
) : Renderer {

    // Set by show; calling onVideoViewCreated before show throws
    // UninitializedPropertyAccessException.
    private lateinit var context: Context
    private val handler = Handler(Looper.getMainLooper())
    private var view: VastVideoView? = null
    private var player: ExoPlayer? = null
    // READY comes again after each buffering pause, so this keeps view.prepare to one call.
    private var prepared = false
    // Tells the first resume ("start") apart from later ones ("resume").
    private var started = false

    private val tick = object : Runnable {
        override fun run() {
            // Once close has cleared player or view, a pending tick returns without rescheduling,
            // which ends the loop.
            val player = player ?: return
            val view = view ?: return
            if (prepared) {
                // Remaining time, e.g. duration 30000 and position 12000 show 18000 ms.
                view.updateProgress(player.duration - player.currentPosition)
                // Called again on every tick past the offset, e.g. with offset 5000 at 5000, 6000,
                // 7000 ms.
                if (skipOffsetMs != null && player.currentPosition >= skipOffsetMs) view.enableSkipButton()
            }
            // Keeps ticking before READY, so progress appears on the first tick after it.
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun show(context: Context) {
        // Only the application context is kept, which is why the screen is always started with
        // NEW_TASK.
        this.context = context.applicationContext
        RendererLocator.register(this)
        this.context.startActivity(
            Intent(this.context, VastVideoPlayerActivity::class.java)
                .putExtra("id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun onVideoViewCreated(view: VastVideoView) {
        this.view = view
        val player = ExoPlayer.Builder(context).build()
        this.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY && !prepared) {
                    prepared = true
                    view.prepare(player, clickThroughUrl)
                } else if (playbackState == Player.STATE_ENDED) {
                    listener("complete")
                    close()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                listener("error")
                close()
            }
        })
        player.setMediaItem(MediaItem.fromUri(mediaUrl))
        player.prepare()
    }

    fun onVideoViewResume(view: VastVideoView) {
        val player = player ?: return
        player.play()
        // The listener sees "start" or "resume" before started is set.
        listener(if (started) "resume" else "start")
        started = true
        // Removing first keeps a second resume from running two tick loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun onVideoViewPaused(view: VastVideoView) {
        val player = player ?: return
        player.pause()
        handler.removeCallbacks(tick)
        listener("pause")
    }

    fun onVideoViewClicked(view: VastVideoView) {
        listener("click")
    }

    fun onVideoViewSkipped(view: VastVideoView) {
        listener("skip")
        // "skip" comes before close, so the listener sees "skip" and then "close".
        close()
    }

    private fun close() {
        handler.removeCallbacks(tick)
        // Release first; nulling the fields stops the tick and makes resume and pause do nothing
        // afterwards.
        player?.release()
        player = null
        view?.close()
        view = null
        RendererLocator.unregister(this)
        listener("close")
    }

    companion object {
        private const val TICK_MS = 1_000L
    }
}
