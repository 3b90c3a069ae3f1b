/*
 * Checks that areNotificationsEnabled follows the app-ops mode set for this app's notification op:
 * allowed gives true, ignored gives false. The pending-intent flag must be FLAG_IMMUTABLE.
 */
package com.eldatec.libs.notifications

import android.app.AppOpsManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationUtilsTest {
    @Test
    fun answersFromTheAppOpsMode() {
        val context: Context = RuntimeEnvironment.getApplication()
        val appOps = context.getSystemService(AppOpsManager::class.java)
        // Reads the notification op code by reflection, since it is not a public constant.
        val op = AppOpsManager::class.java.getDeclaredField("OP_POST_NOTIFICATION").getInt(null)
        val uid = context.applicationInfo.uid

        appOps.setMode(op, uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(NotificationUtils.areNotificationsEnabled(context))
        appOps.setMode(op, uid, context.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(NotificationUtils.areNotificationsEnabled(context))

        assertEquals(android.app.PendingIntent.FLAG_IMMUTABLE, NotificationUtils.getPendingIntentFlag())
    }
}
