/*
 * Posts work to the main thread's looper and ends this app's own process.
 */
package com.eldatec.libs.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/** Main-thread helpers of the ANR watchdog. */
class AnrHelper {
    static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void forceKill() {
        // Kills at once; no finally blocks or shutdown code run.
        Process.killProcess(Process.myPid());
    }
}
