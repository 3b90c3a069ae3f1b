// Stand-in for the Unity engine's UnityPlayer (the host program, not rebuilt): it holds the activity that Unity
// runs in and records each UnitySendMessage, the way C# scripts would receive it, so runs and tests can read them.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, methodName, message}, in the order sent. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[] {gameObject, methodName, message});
    }
}
