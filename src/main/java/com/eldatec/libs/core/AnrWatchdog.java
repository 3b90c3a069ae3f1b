/*
 * Detects a stalled main thread. A background thread posts a reset task to the main thread and
 * keeps adding elapsed time to a counter until that task runs. If the counter reaches the timeout
 * first, it logs once per stall and, when fatal, kills the process.
 */
package com.eldatec.libs.core;

import android.os.Debug;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AnrWatchdog extends Thread {

    public static final String TAG = "AnrWatchdog";

    private static final int DEFAULT_TIMEOUT_INTERVAL = 500;
    private static final int DEFAULT_ANR_TIMEOUT = 4500;

    private final int timeoutInterval;
    private final int anrTimeout;
    private final boolean fatal;

    private boolean ignoreDebugger = false;

    private final AtomicLong tick = new AtomicLong(0);
    private final AtomicBoolean reported = new AtomicBoolean(false);

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick.set(0);
            reported.set(false);
        }
    };

    public AnrWatchdog(boolean fatal) {
        this(DEFAULT_TIMEOUT_INTERVAL, DEFAULT_ANR_TIMEOUT, fatal);
    }

    public AnrWatchdog(int timeoutInterval, int anrTimeout, boolean fatal) {
        super();
        this.timeoutInterval = timeoutInterval;
        this.anrTimeout = anrTimeout;
        this.fatal = fatal;
        setName(TAG);
        // Non-fatal watchdogs run as daemon threads, so they don't keep the process alive.
        setDaemon(!fatal);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            // A new reset task is posted only after the previous one has run, so a blocked main
            // thread doesn't pile up queued tasks.
            boolean needPost = tick.get() == 0;
            tick.addAndGet(timeoutInterval);
            if (needPost)
                AnrHelper.runOnMainThread(ticker);

            try {
                Thread.sleep(timeoutInterval);
            } catch (InterruptedException e) {
                return;
            }

            // With the defaults, the counter grows by 500 on each loop, so the ninth sleep without
            // a reset reaches 4500 and triggers a report.
            if (tick.get() >= anrTimeout && !reported.get()) {
                if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                    Log.w(TAG, "An ANR was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                    // Marking the stall as reported still suppresses repeats until the main thread
                    // runs the reset task.
                    reported.set(true);
                    continue;
                }

                Log.w(TAG, "ANR detected! Report countdown: " + tick);
                reported.set(true);

                if (fatal) {
                    Log.w(TAG, "Killing the app");
                    AnrHelper.forceKill();
                }
            }
        }
    }

    public AnrWatchdog setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }
}
