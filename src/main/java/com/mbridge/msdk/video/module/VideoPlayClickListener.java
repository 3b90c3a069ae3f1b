package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.BaseClickListener;

final class VideoPlayClickListener extends BaseClickListener {

    private final MBridgeVideoView videoView;

    /**
     * A null view is accepted here but throws a NullPointerException on the first click.
     */
    VideoPlayClickListener(MBridgeVideoView videoView) {
        this.videoView = videoView;
    }

    // Forwards the click to the video view as a "video_play_click" event.
    @Override
    protected final void onViewClicked(View v) {
        videoView.callVideoPlayClick("video_play_click");
    }
}
