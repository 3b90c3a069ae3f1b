// Stand-in for Mintegral's com.mbridge.msdk.video.module.MBridgeVideoView (callVideoPlayClick
// only): the video view keeps, in order, the click events it is told of.
package com.mbridge.msdk.video.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MBridgeVideoView {
    public final List<String> playClicks = Collections.synchronizedList(new ArrayList<>());

    public void callVideoPlayClick(String event) {
        playClicks.add(event);
    }
}
