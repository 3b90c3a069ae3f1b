package com.brirarix.renderer.domain.vast.views

import com.google.android.exoplayer2.Player

/**
 * The screen a VastRenderer drives. prepare and enableSkipButton are called on the main thread.
 */
interface VastVideoView {
    fun prepare(player: Player, clickUrl: String?)
    fun close()
    fun updateProgress(remainingMs: Long)
    fun enableSkipButton()
}
