package com.eldatec.libs.billing.unity

import com.android.billingclient.api.PlayTestAccount
import com.beltatia.platform.services.purchases.google.SubscriptionCache
import com.beltatia.platform_unity.services.purchases.BillingUnityRig
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Each await(name, n) call returns the payloads of the Unity messages sent under that method name,
 * at least n of them.
 */
class BillingWrapperTest : BillingUnityRig() {
    /**
     * Tests start from a wrapper whose product load has finished.
     */
    private fun init() {
        BillingWrapper.Init(activity, "public-key", arrayOf("gems_100", "vip_month"), arrayOf("svc"), false)
        await("onProductsUpdateFinished")
        settle()
    }

    @Test
    fun initStartsGoogleBillingAndOtherStoresFail() {
        BillingWrapper.Init(activity, "public-key", arrayOf("gems_100"), arrayOf("svc"), false)
        // Right after Init, billing is not yet available; it becomes available only after the
        // started and products messages arrive.
        assertFalse(BillingWrapper.IsAvailable())
        assertEquals(listOf("true"), await("onBillingStarted"))
        assertEquals(listOf("true"), await("onProductsUpdateFinished"))
        assertTrue(BillingWrapper.IsAvailable())

        // Dropping the wrapper lets each store's init run without an existing instance.
        BillingWrapper.instance = null
        for (init in listOf<() -> Unit>(
            { BillingWrapper.InitAmazon(activity, arrayOf("gems_100"), arrayOf(), false) },
            { BillingWrapper.InitWithXiaomi(activity, "id", "key", arrayOf("gems_100;Gems;A bag"), null, false) }
        )) {
            try {
                init()
                // Reached only if the store's init returned instead of throwing.
                fail("a store that does not exist started")
            } catch (e: IllegalStateException) {
                // A store that fails to start leaves no wrapper behind.
                assertNull(BillingWrapper.instance)
            }
        }
    }

    @Test
    fun payingUserIsKeptAcrossRestart() {
        init()
        assertFalse(BillingWrapper.IsPayingUser())
        BillingWrapper.MarkPayingUser()
        // A fresh wrapper still reports a paying user, so the mark is kept outside the instance.
        BillingWrapper.instance = null
        BillingWrapper.Init(activity, "public-key", arrayOf("gems_100"), arrayOf(), false)
        assertTrue(BillingWrapper.IsPayingUser())
    }

    @Test
    fun productsAreListedAndUpdated() {
        init()
        // The price in micros is 0.99 × 1,000,000 = 990000.
        assertEquals("gems_100;gems_100;;\$0.99;USD;990000;SUBSCRIPTION", BillingWrapper.GetProduct("gems_100"))
        // An id not given to Init yields null.
        assertNull(BillingWrapper.GetProduct("coins_5"))
        // Product strings are joined with '|' in the order the ids were given to Init.
        assertEquals(BillingWrapper.GetProduct("gems_100") + "|" + BillingWrapper.GetProduct("vip_month"),
            BillingWrapper.GetProductsList())
        BillingWrapper.UpdateProducts()
        // The count is 2 because init already produced the first products message.
        await("onProductsUpdateFinished", 2)
        BillingWrapper.UpdatePurchases()
        assertEquals(listOf("true"), await("onPurchasesUpdateFinished"))
    }

    @Test
    fun unpaidPurchasesReachUnityAsCancelled() {
        init()
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", mapOf("from" to "test"))
        // A flow the test account did not pay ends as USER_CANCELED, with an empty order id and
        // token.
        assertEquals("gems_100;;;false;0;2;USER_CANCELED", await("onPurchaseFinished")[0])
        BillingWrapper.BuySubscription(activity, "vip_month", "shop", emptyMap(), arrayOf("vip_week"))
        // Messages accumulate, so the second purchase result is at index 1.
        assertEquals("vip_month;;;false;0;2;USER_CANCELED", await("onPurchaseFinished", 2)[1])
    }

    @Test
    fun verifiedPurchaseIsFoundAndConsumed() {
        // Paid before init, so purchase flows end paid.
        PlayTestAccount.pay()
        init()
        // Queues the server's verification answer for the coming purchase.
        server.enqueue(MockResponse().setBody("{\"valid\":true}"))
        assertNull(BillingWrapper.GetPurchase("gems_100"))
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", null)
        val finished = await("onPurchaseFinished")[0]
        val token = PlayTestAccount.owned().single().purchaseToken
        // The order id is generated, so it is read back from the message before the full string is
        // compared.
        val orderId = finished.split(";")[1]
        assertEquals("gems_100;$orderId;$token;false;0;0;SUCCESS", finished)
        // GetPurchase returns the same fields as the finished message, minus the trailing status.
        assertEquals("gems_100;$orderId;$token;false;0;0", BillingWrapper.GetPurchase("gems_100"))

        BillingWrapper.Consume("gems_100")
        assertEquals("gems_100;$orderId;true", await("onConsumeFinished")[0])
        // Consuming removes the purchase from the test account and from GetPurchase.
        assertTrue(PlayTestAccount.owned().isEmpty())
        assertNull(BillingWrapper.GetPurchase("gems_100"))
        BillingWrapper.Consume("gems_100")
        // Consuming again, with nothing owned, reports an empty order id and false.
        assertEquals("gems_100;;false", await("onConsumeFinished", 2)[1])
    }

    @Test
    fun freeTrialIsSeenAndExpirationsReset() {
        PlayTestAccount.pay()
        init()
        // Three days ahead, in epoch ms, sent as the subscription's expiry.
        val inThreeDays = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)
        server.enqueue(MockResponse().setBody("{\"valid\":true,\"isFreeTrial\":true,\"subscriptionExpireTime\":$inThreeDays}"))
        assertFalse(BillingWrapper.IsOnFreeTrial())
        BillingWrapper.BuySubscription(activity, "vip_month", "shop", null)
        await("onPurchaseFinished")
        assertTrue(BillingWrapper.IsOnFreeTrial())
        // The expiry from the server's answer is cached under the product id.
        assertEquals(inThreeDays, SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime("vip_month"))
        BillingWrapper.ResetSubscriptionExpirations()
        // After the reset, the cached expiry reads 0.
        assertEquals(0L, SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime("vip_month"))
    }

    @Test
    fun countryCodeIsTheDevicesRegion() {
        val locale = Locale.getDefault()
        // The locale is static state, so the original is restored in finally even if init or the
        // assertion fails.
        Locale.setDefault(Locale("pt", "BR"))
        try {
            init()
            assertEquals("BR", BillingWrapper.GetCountryCode())
        } finally {
            Locale.setDefault(locale)
        }
    }
}
