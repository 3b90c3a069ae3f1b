package com.eldatec.libs.billing.unity

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.PlayTestAccount
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.SubscriptionCache
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.analytics.unity.AnalyticsWrapper
import com.unity3d.player.UnityPlayer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BillingWrapperTest {
    private lateinit var activity: Activity
    private val server = MockWebServer()
    private val defaultUrl = ReceiptVerifierServer.baseUrl

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        UnityPlayer.messages.clear()
        AnalyticsWrapper.instance = object : IAnalyticsManager {
            override fun sendEvent(eventName: String, params: Map<String, String>) {}
        }
        ReceiptVerifierServer.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() {
        BillingWrapper.instance?.onDestroy()
        BillingWrapper.instance = null
        PlayTestAccount.reset()
        ReceiptVerifierServer.baseUrl = defaultUrl
        server.shutdown()
    }

    private fun init() {
        BillingWrapper.Init(activity, "public-key", arrayOf("gems_100", "vip_month"), arrayOf("svc"), false)
        await("onProductsUpdateFinished")
        settle()
    }

    private fun sent(method: String) =
        UnityPlayer.messages.filter { it[0] == "TFGBillingManagerBinding" && it[1] == method }.map { it[2] }

    private fun await(method: String, count: Int = 1): List<String> {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (sent(method).size >= count) return sent(method)
            Thread.sleep(20)
        }
        fail("no $method; Unity got ${UnityPlayer.messages.map { it.toList() }}")
        throw AssertionError()
    }

    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun initStartsGoogleBillingAndOtherStoresFail() {
        BillingWrapper.Init(activity, "public-key", arrayOf("gems_100"), arrayOf("svc"), false)
        assertFalse(BillingWrapper.IsAvailable())
        assertEquals(listOf("true"), await("onBillingStarted"))
        assertEquals(listOf("true"), await("onProductsUpdateFinished"))
        assertTrue(BillingWrapper.IsAvailable())

        BillingWrapper.instance = null
        for (init in listOf<() -> Unit>(
            { BillingWrapper.InitAmazon(activity, arrayOf("gems_100"), arrayOf(), false) },
            { BillingWrapper.InitWithXiaomi(activity, "id", "key", arrayOf("gems_100;Gems;A bag"), null, false) }
        )) {
            try {
                init()
                fail("a store that does not exist started")
            } catch (e: IllegalStateException) {
                assertNull(BillingWrapper.instance)
            }
        }
    }

    @Test
    fun payingUserIsKeptAcrossRestart() {
        init()
        assertFalse(BillingWrapper.IsPayingUser())
        BillingWrapper.MarkPayingUser()
        BillingWrapper.instance = null
        BillingWrapper.Init(activity, "public-key", arrayOf("gems_100"), arrayOf(), false)
        assertTrue(BillingWrapper.IsPayingUser())
    }

    @Test
    fun productsAreListedAndUpdated() {
        init()
        assertEquals("gems_100;gems_100;;\$0.99;USD;990000;SUBSCRIPTION", BillingWrapper.GetProduct("gems_100"))
        assertNull(BillingWrapper.GetProduct("coins_5"))
        assertEquals(BillingWrapper.GetProduct("gems_100") + "|" + BillingWrapper.GetProduct("vip_month"),
            BillingWrapper.GetProductsList())
        BillingWrapper.UpdateProducts()
        await("onProductsUpdateFinished", 2)
        BillingWrapper.UpdatePurchases()
        assertEquals(listOf("true"), await("onPurchasesUpdateFinished"))
    }

    @Test
    fun unpaidPurchasesReachUnityAsCancelled() {
        init()
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", mapOf("from" to "test"))
        assertEquals("gems_100;;;false;0;2;USER_CANCELED", await("onPurchaseFinished")[0])
        BillingWrapper.BuySubscription(activity, "vip_month", "shop", emptyMap(), arrayOf("vip_week"))
        assertEquals("vip_month;;;false;0;2;USER_CANCELED", await("onPurchaseFinished", 2)[1])
    }

    @Test
    fun verifiedPurchaseIsFoundAndConsumed() {
        PlayTestAccount.pay()
        init()
        server.enqueue(MockResponse().setBody("{\"valid\":true}"))
        assertNull(BillingWrapper.GetPurchase("gems_100"))
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", null)
        val finished = await("onPurchaseFinished")[0]
        val token = PlayTestAccount.owned().single().purchaseToken
        val orderId = finished.split(";")[1]
        assertEquals("gems_100;$orderId;$token;false;0;0;SUCCESS", finished)
        assertEquals("gems_100;$orderId;$token;false;0;0", BillingWrapper.GetPurchase("gems_100"))

        BillingWrapper.Consume("gems_100")
        assertEquals("gems_100;$orderId;true", await("onConsumeFinished")[0])
        assertTrue(PlayTestAccount.owned().isEmpty())
        assertNull(BillingWrapper.GetPurchase("gems_100"))
        BillingWrapper.Consume("gems_100")
        assertEquals("gems_100;;false", await("onConsumeFinished", 2)[1])
    }

    @Test
    fun freeTrialIsSeenAndExpirationsReset() {
        PlayTestAccount.pay()
        init()
        val inThreeDays = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)
        server.enqueue(MockResponse().setBody("{\"valid\":true,\"isFreeTrial\":true,\"subscriptionExpireTime\":$inThreeDays}"))
        assertFalse(BillingWrapper.IsOnFreeTrial())
        BillingWrapper.BuySubscription(activity, "vip_month", "shop", null)
        await("onPurchaseFinished")
        assertTrue(BillingWrapper.IsOnFreeTrial())
        assertEquals(inThreeDays, SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime("vip_month"))
        BillingWrapper.ResetSubscriptionExpirations()
        assertEquals(0L, SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime("vip_month"))
    }

    @Test
    fun countryCodeIsTheDevicesRegion() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("pt", "BR"))
        try {
            init()
            assertEquals("BR", BillingWrapper.GetCountryCode())
        } finally {
            Locale.setDefault(locale)
        }
    }
}
