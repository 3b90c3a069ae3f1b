package com.eldatec.libs.billing.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the Java billing wrapper's messages to its Unity game object.
 */
class UnityPlayerWrapper {
    static final String TARGET_GAMEOBJECT = "TFGBillingManagerBinding";

    void sendUnityEvent(String method, String payload) {
        UnityPlayer.UnitySendMessage(TARGET_GAMEOBJECT, method, payload);
    }
}
