package com.eldatec.libs.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnrWatchdogTest {
    private fun reports() = ShadowLog.getLogsForTag(AnrWatchdog.TAG).count { it.msg.startsWith("ANR detected") }

    @Test
    fun reportsEachStallOfTheMainThreadOnce() {
        val watchdog = AnrWatchdog(10, 50, false).setIgnoreDebugger(true)
        watchdog.start()
        try {
            // The test holds the main looper: its ticker does not run, so the main thread counts as stalled.
            Thread.sleep(300)
            assertEquals(1, reports())

            // The main thread runs again, then stalls a second time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(300)
            assertEquals(2, reports())
        } finally {
            watchdog.interrupt()
        }
    }
}
