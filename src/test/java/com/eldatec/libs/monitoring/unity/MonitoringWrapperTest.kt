/*
 * Checks that MonitoringWrapper sends events with their params while enabled and drops them once
 * disabled. Every event is tagged with Unity and the fixed version, and carries a positive
 * timestamp. Calling Init again keeps the same Monitoring instance and turns sending back on.
 */
package com.eldatec.libs.monitoring.unity

import com.eldatec.libs.monitoring.Monitoring
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MonitoringWrapperTest {
    @Test
    fun sendsEventsWhileEnabled() {
        val context = RuntimeEnvironment.getApplication()
        MonitoringWrapper.Init(context)
        val monitoring = Monitoring.getInstance()
        // Monitoring is shared, so events from earlier tests are counted out.
        val before = monitoring.events.size

        MonitoringWrapper.send("level_start", mapOf("level" to "3"))
        MonitoringWrapper.send("boot")
        MonitoringWrapper.SetEnable(false)
        assertFalse(MonitoringWrapper.IsEnable())
        // Sent while disabled, so it must be missing from the events.
        MonitoringWrapper.send("dropped")

        val sent = monitoring.events.drop(before)
        assertEquals(listOf("level_start" to mapOf("level" to "3"), "boot" to emptyMap<String, String>()), sent.map { it.name to it.params })
        assertTrue(sent.all { it.sdkName == "Unity" && it.sdkVersion == "4.2.0" && it.timestamp > 0 })

        // Init again keeps the Monitoring and gives a new, enabled sender.
        MonitoringWrapper.Init(context)
        assertSame(monitoring, Monitoring.getInstance())
        // The new sender starts enabled, even though the old one was switched off.
        assertTrue(MonitoringWrapper.IsEnable())
    }
}
