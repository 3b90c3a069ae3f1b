package com.eldatec.libs.billing.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the Java billing wrapper's messages to its Unity game object.
 */
class UnityPlayerWrapper {
    void sendUnityEvent(String method, String payload) {
        UnityPlayer.UnitySendMessage(BillingWrapper.UnityBillingListener.TARGET_CLASS, method, payload);
    }
}
