/*
 * Sets up what the billing wrapper tests share. Before each test it creates an activity, hands it
 * to UnityPlayer, clears Unity's messages, swaps in an analytics manager that records events, and
 * points the receipt verifier at a MockWebServer. After each test it destroys both wrapper
 * singletons, clears the custom payload, resets the Play test account, restores the verifier URL
 * and shuts the server down. Tests read Unity's messages through sent, await and settle, which
 * drive the main looper.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.PlayTestAccount
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.analytics.unity.AnalyticsWrapper
import com.eldatec.libs.billing.unity.BillingWrapper as JavaBillingWrapper
import com.unity3d.player.UnityPlayer
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What both billing wrappers' tests share: Unity's activity and messages, an analytics manager
 * that records the events, a MockWebServer as the receipts verifier, and the Play stand-in unpaid
 * again after each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
abstract class BillingUnityRig {
    protected lateinit var activity: Activity
    /**
     * A copy-on-write list so tests can read it while sends append; names are stored without the
     * purchases: prefix.
     */
    protected val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    protected val server = MockWebServer()
    /**
     * Read when the rig is constructed, before setUpUnity replaces it, so tearDownBilling can put
     * the default back.
     */
    private val defaultUrl = ReceiptVerifierServer.baseUrl

    @Before
    fun setUpUnity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        UnityPlayer.messages.clear()
        AnalyticsWrapper.instance = object : IAnalyticsManager {
            override fun sendEvent(eventName: String, params: Map<String, String>) {
                events.add(eventName.removePrefix("purchases:") to params)
            }
        }
        // Every receipt verification in a test now goes to this server, which answers only what
        // the test enqueued.
        ReceiptVerifierServer.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDownBilling() {
        // Both wrapper singletons are destroyed and nulled so the next test's init starts from
        // scratch.
        BillingWrapper.instance?.onDestroy()
        BillingWrapper.instance = null
        JavaBillingWrapper.instance?.onDestroy()
        JavaBillingWrapper.instance = null
        BillingBuilderFactory.setCustomPayload(emptyMap())
        PlayTestAccount.reset()
        ReceiptVerifierServer.baseUrl = defaultUrl
        server.shutdown()
    }

    /**
     * Each Unity message is an array of object name, method and argument; only the arguments of
     * matching billing messages are returned, in arrival order.
     */
    protected fun sent(method: String) =
        UnityPlayer.messages.filter { it[0] == "TFGBillingManagerBinding" && it[1] == method }.map { it[2] }

    /** Runs the main looper until Unity has got `count` messages `method`; returns them. */
    protected fun await(method: String, count: Int = 1): List<String> {
        // At most 500 rounds of idling plus a 20 ms sleep, roughly ten seconds, before failing
        // with every message Unity got.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (sent(method).size >= count) return sent(method)
            Thread.sleep(20)
        }
        fail("no $method; Unity got ${UnityPlayer.messages.map { it.toList() }}")
        // fail always throws, but its signature returns normally, so this throw lets the function
        // compile without a return value.
        throw AssertionError()
    }

    /**
     * For work that sends no message to wait on: 25 rounds of idle plus a 20 ms sleep, about half
     * a second.
     */
    protected fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}
