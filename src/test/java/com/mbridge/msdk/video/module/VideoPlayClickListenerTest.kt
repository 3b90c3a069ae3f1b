/*
 * Checks that a click on a view carrying VideoPlayClickListener records exactly one play click on
 * its MBridgeVideoView.
 */
package com.mbridge.msdk.video.module

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoPlayClickListenerTest {
    @Test
    fun aClickTellsTheVideoViewOfAPlayClick() {
        val videoView = MBridgeVideoView()
        val playButton = View(RuntimeEnvironment.getApplication())
        playButton.setOnClickListener(VideoPlayClickListener(videoView))

        playButton.performClick()

        assertEquals(listOf("video_play_click"), videoView.playClicks)
    }
}
