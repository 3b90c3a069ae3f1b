/*
 * Runs a full-screen VAST video ad for a VastRenderer that it finds in RendererLocator under the
 * "id" intent extra, and closes at once if no such renderer exists. Control then passes back and
 * forth: the activity reports creation, resume, pause, skip and click to the renderer. The
 * renderer drives the screen through VastVideoView calls: prepare attaches the player,
 * updateProgress ticks the countdown, enableSkipButton shows the skip control and close ends the
 * activity. Each renderer call from a lifecycle method is guarded, because the renderer is
 * assigned only when the lookup succeeds.
 */
package com.brirarix.renderer.domain.vast.views

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.brirarix.renderer.R
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.playstore.PlayStoreLink
import com.brirarix.renderer.domain.utils.OrientationUtils
import com.brirarix.renderer.domain.vast.VastRenderer

internal class VastVideoPlayerActivity : AppCompatActivity(), VastVideoView {

    private lateinit var playerView: PlayerView
    private lateinit var learnMoreButton: Button
    private lateinit var progressTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var renderer: VastRenderer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_video_player)
        playerView = findViewById(R.id.video_view)
        learnMoreButton = findViewById(R.id.learn_more_button)
        progressTextView = findViewById(R.id.progress_text_view)
        progressBar = findViewById(R.id.progress_circular)

        // A missing extra becomes an empty id, which goes through the same lookup; anything that
        // isn't a VastRenderer finishes the activity.
        val id = intent.getStringExtra("id") ?: ""
        (RendererLocator.get(id) as? VastRenderer)?.let {
            renderer = it
            // lockOrientation reads renderer.orientation, so it must run after the renderer is
            // assigned.
            lockOrientation()
            hideNavBarAndStatusBar()
            renderer.onVideoViewCreated(this)

        } ?: run {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavBarAndStatusBar()
        // Accessing an unassigned lateinit would throw, so the renderer is told about the resume
        // only if the lookup set it.
        if (::renderer.isInitialized) {
            renderer.onVideoViewResume(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (::renderer.isInitialized) {
            renderer.onVideoViewPaused(this)
        }
    }

    override fun prepare(player: Player, clickUrl: String?) {
        configurePlayer(player, this.playerView, clickUrl)
    }

    override fun close() {
        finish()
    }

    /**
     * For remainingMs = 5400 the text shows "05" and the bar animates to 4400, one second ahead,
     * matching the 1000 ms animation.
     */
    override fun updateProgress(remainingMs: Long) {
        // All view changes here run on the UI thread, whichever thread the renderer calls from.
        runOnUiThread {
            progressTextView.text = String.format("%02d", (remainingMs / 1000))
            updateProgressBar(progressBar, (remainingMs - 1000).toInt())
        }
    }

    override fun enableSkipButton() {
        val skipButton = findViewById<ImageButton>(R.id.skip_button)
        // Only a button that is still GONE is set up, so repeated calls neither add listeners
        // again nor re-show it.
        if (skipButton.visibility != View.GONE) {
            return
        }
        skipButton.setOnClickListener {
            renderer.onVideoViewSkipped(this)
        }
        runOnUiThread {
            skipButton.visibility = View.VISIBLE
        }
    }

    private fun configurePlayer(player: Player, playerView: PlayerView, clickUrl: String?) {
        playerView.player = player
        playerView.useController = false
        // The bar starts full at the player's duration in milliseconds and counts down through
        // updateProgress.
        progressBar.max = player.duration.toInt()
        progressBar.progress = player.duration.toInt()
        learnMoreButton.setOnClickListener {
            renderer.onVideoViewClicked(this)
            // Without a click URL only the click is reported to the renderer.
            clickUrl?.also {
                PlayStoreLink(this).launch(it)
            }
        }
    }

    /**
     * Back presses are ignored, so the screen ends only through skip or close.
     */
    override fun onBackPressed() {
        // Don't call super
    }

    private fun updateProgressBar(progressBar: ProgressBar, progress: Int) {
        val animator = ObjectAnimator.ofInt(progressBar, "progress", progress)
        animator.interpolator = LinearInterpolator()
        animator.setDuration(1_000).start()
    }

    private fun lockOrientation() {
        requestedOrientation = OrientationUtils.getCurrentOrientation(renderer.orientation)
    }

    @Suppress("DEPRECATION")
    private fun hideNavBarAndStatusBar() {
        // Sticky immersive mode lets a swipe reveal the bars only briefly; onResume applies the
        // flags again.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
