/*
 * Forwards deep links to the Unity game object's receiver method. If the Unity side hasn't yet
 * reported it is listening, the link is held in a buffer instead.
 */
package com.eldatec.libs.billing.unity;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class DeepLinkSender {
    static String bufferedDeepLink = "";
    static Boolean deepLinkListenerIsInitialized = false;

    static final String TARGET_GAMEOBJECT = "TFGDeepLinkListener";
    static final String TARGET_METHOD = "onDeepLinkReceived";
    public static synchronized void DeepLinkReceiverIsAlive() {
        deepLinkListenerIsInitialized = true;
        // Only the latest link received before initialization is replayed, because earlier ones
        // were overwritten. The buffer is not cleared after sending.
        if (!bufferedDeepLink.isEmpty())
            UnityPlayer.UnitySendMessage(TARGET_GAMEOBJECT, TARGET_METHOD, bufferedDeepLink);
    }

    public static synchronized void NotifyReceivedDeepLink(Uri deeplink) {
        if (deeplink == null) return;
        if (deepLinkListenerIsInitialized) {
            UnityPlayer.UnitySendMessage(TARGET_GAMEOBJECT, TARGET_METHOD, deeplink.toString());
        } else {
            bufferedDeepLink = deeplink.toString();
        }
    }
}
