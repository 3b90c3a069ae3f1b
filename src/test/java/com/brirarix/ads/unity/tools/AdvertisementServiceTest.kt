/*
 * Checks that getAdvertisingId, called off the main thread, returns null while the id client
 * yields no id. The next call then gets the id, and that first id is kept even after the client's
 * id changes.
 */
package com.brirarix.ads.unity.tools

import android.app.Activity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvertisementServiceTest {

    /** Unity calls from its script thread, off the main thread. */
    private fun idFromUnity(activity: Activity): String? {
        var id: String? = null
        // join blocks until the worker thread ends, so id holds its result when it is returned.
        Thread { id = AdvertisementService().getAdvertisingId(activity) }.apply { start(); join() }
        return id
    }

    @Test
    fun returnsTheIdAndNullOnFailureRetryingOnTheNextCall() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val deviceId = AdvertisingIdClient.id
        // Clears the shared cached id, so a value left by an earlier test cannot answer the first
        // call.
        AdvertisementService.advertisingId = null
        try {
            AdvertisingIdClient.id = null
            assertNull(idFromUnity(activity))
            AdvertisingIdClient.id = deviceId
            assertEquals(deviceId, idFromUnity(activity))
            AdvertisingIdClient.id = "changed"
            // Still the first id: once cached, the client is not consulted again.
            assertEquals(deviceId, idFromUnity(activity))
        } finally {
            // The client's id is static, so it is restored for other tests even when an assertion
            // fails.
            AdvertisingIdClient.id = deviceId
        }
    }
}
