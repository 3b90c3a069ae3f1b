/*
 * Drives the Kotlin BillingWrapper through the rig. It covers product loading, purchases that end
 * in errors and restores. It also covers a purchase whose receipt the verifier accepts and that is
 * then consumed, refused, unreachable and pending purchases, and subscription expiry caching. Each
 * test sets up the Play test account and the verifier's enqueued answers, calls the wrapper, waits
 * for the matching Unity message with await, and then compares messages, analytics events, owned
 * purchases and verifier requests.
 */
package com.beltatia.platform_unity.services.purchases

import com.android.billingclient.api.PlayTestAccount
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class BillingWrapperTest : BillingUnityRig() {
    /**
     * Every test passes device-1 here; it comes back as deviceId in the verifier request.
     */
    private fun init(vararg products: String) =
        BillingWrapper.init(activity, arrayOf(*products), arrayOf("gems_100"), arrayOf("svc"), false, "device-1")

    /**
     * MockWebServer answers requests with enqueued responses in order, so each call covers exactly
     * one verification.
     */
    private fun verifierAnswers(json: String) = server.enqueue(MockResponse().setBody(json))

    @Test
    fun initLoadsProductsAndSecondInitUpdatesLists() {
        init("gems_100", "Bad Id")
        // Ids that fail to load are reported as the message argument.
        assertEquals(listOf("Bad Id"), await("onProductsUpdateFinished"))

        init("gems_100", "vip_month")
        // After the second init every id loads, so the second message's argument is empty.
        assertEquals("", await("onProductsUpdateFinished", 2)[1])
        assertTrue(BillingWrapper.getProductsList().contains("vip_month;"))
    }

    @Test
    fun productsListIsJoinedAndRequestProductsReloads() {
        // Before any init the list is empty.
        assertEquals("", BillingWrapper.getProductsList())
        init("gems_100", "vip_month")
        await("onProductsUpdateFinished")
        // Products are joined with | and each product's fields with ;.
        assertEquals(
            "gems_100;gems_100;;\$0.99;USD;990000;SUBSCRIPTION|vip_month;vip_month;;\$0.99;USD;990000;SUBSCRIPTION",
            BillingWrapper.getProductsList()
        )
        BillingWrapper.requestProducts()
        // Each request reloads the products and sends a further onProductsUpdateFinished.
        await("onProductsUpdateFinished", 2)
    }

    @Test
    fun unpaidOrUnknownPurchasesEndInErrors() {
        init("gems_100", "vip_month")
        await("onProductsUpdateFinished")
        // Without PlayTestAccount.pay the purchase ends as a user cancellation.
        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        assertEquals("USER_CANCELED;Purchase canceled", await("onPurchaseError")[0])
        // An id that is not among the loaded products fails with FAILED and its own message.
        BillingWrapper.buyProduct(activity, "coins_5", "shop")
        assertEquals("FAILED;Product coins_5 not found", await("onPurchaseError", 2)[1])
        BillingWrapper.buySubscription(activity, "vip_month", "shop", "vip_week")
        assertEquals("USER_CANCELED;Purchase canceled", await("onPurchaseError", 3)[2])
        // None of the three attempts reaches payment or the verifier.
        assertTrue(sent("OnPaymentOk").isEmpty())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun purchaseFlowEventsReachAnalytics() {
        init("gems_100")
        await("onProductsUpdateFinished")
        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        await("onPurchaseError")
        // A cancelled purchase produces exactly these three events, in this order.
        assertEquals(
            listOf("FlowStart_PurchaseStarted", "PreValidation_PurchaseCancelled", "FlowEnd_PurchaseFailed"),
            events.map { it.first }
        )
        assertEquals("shop", events[0].second["purchaseLocation"])
        assertEquals("\$0.99", events[0].second["price"])
    }

    @Test
    fun restoreWithNothingOwnedSucceedsEmpty() {
        init("gems_100")
        BillingWrapper.restorePurchases()
        // With nothing owned, the restore still reports success with an empty purchases array, and
        // only the restore start event is sent.
        assertEquals("{\"success\":true,\"purchases\":[]}", await("onPurchasesRestoreFinished")[0])
        assertEquals(listOf("FlowStart_RestoreRequested"), events.map { it.first })
    }

    @Test
    fun acceptedReceiptIsAcknowledgedGrantedAndConsumedOnFinish() {
        // Paying before init means the purchase flow gets past payment.
        PlayTestAccount.pay()
        BillingWrapper.setCustomPayload(mapOf("__wildlife_platform_productid" to "game_gems"))
        init("gems_100")
        await("onProductsUpdateFinished")
        settle()
        BillingWrapper.setCustomPlayerId("player-7")
        // The payload set after init replaces the one set before it; both the verifier request and
        // the final event carry game_gems_x.
        BillingWrapper.setCustomPayload(mapOf("__wildlife_platform_productid" to "game_gems_x"))
        verifierAnswers("{\"valid\":true,\"receiptType\":\"TEST\"}")

        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        // The text after the first semicolon of the success message is the order id, which the
        // verifier request must echo.
        val orderId = await("onPurchaseSuccess")[0].substringAfter(";")
        assertEquals(listOf("gems_100;$orderId"), sent("OnPaymentOk"))
        // Here the accepted purchase is acknowledged; in the refused case below it stays
        // unacknowledged.
        assertTrue(PlayTestAccount.owned().single().isAcknowledged)
        // Waits at most one second for the verification request.
        val request = JSONObject(server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("player-7", request.getString("customPlayerId"))
        assertEquals("game_gems_x", request.getJSONObject("payload").getString("__wildlife_platform_productid"))
        assertEquals("device-1", request.getString("deviceId"))
        assertEquals(orderId, request.getJSONObject("purchase").getString("orderId"))
        assertEquals("game_gems_x", request.getJSONObject("purchase").getString("gameProductId"))

        // With false the purchase is consumed, so the account owns nothing afterwards.
        BillingWrapper.finishTransaction("gems_100", false)
        settle()
        assertTrue(PlayTestAccount.owned().isEmpty())
        // The full success flow, from start through consumption, in order.
        assertEquals(
            listOf(
                "FlowStart_PurchaseStarted", "PreValidation_PaymentSucceeded", "ServiceResponse_ReceiptValidated",
                "PostValidation_ConsumeRequested", "PostValidationStatus_ConsumeSucceeded", "FlowEnd_PurchaseSucceeded"
            ),
            events.map { it.first }
        )
        assertEquals("game_gems_x", events.last().second["gameProductId"])
        assertEquals("TEST", events.last().second["receiptType"])
    }

    @Test
    fun refusedUnreachableOrPendingPurchasesAreNotGranted() {
        PlayTestAccount.pay()
        init("gems_100")
        await("onProductsUpdateFinished")
        settle()
        // A refusal yields RECEIPT_INVALID with the verifier's message, and the purchase stays
        // unacknowledged.
        verifierAnswers("{\"valid\":false,\"code\":403,\"message\":\"Receipt refused\"}")
        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        assertEquals("RECEIPT_INVALID;Receipt refused", await("onPurchaseError")[0])
        assertFalse(PlayTestAccount.owned().single().isAcknowledged)
        // Resetting between cases makes each attempt start with exactly one owned purchase.
        PlayTestAccount.reset()

        PlayTestAccount.pay()
        // With the server down the request cannot connect, which ends as
        // RECEIPT_FAILED_TO_VALIDATE.
        server.shutdown()
        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        assertTrue(await("onPurchaseError", 2)[1].startsWith("RECEIPT_FAILED_TO_VALIDATE;"))
        PlayTestAccount.reset()

        // A pending payment is reported as PURCHASE_PENDING.
        PlayTestAccount.pay(pending = true)
        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        assertEquals("PURCHASE_PENDING;Purchase is pending", await("onPurchaseError", 3)[2])
        settle()
        // Two of the three attempts sent OnPaymentOk, yet none reported onPurchaseSuccess.
        assertEquals(2, sent("OnPaymentOk").size)
        assertTrue(sent("onPurchaseSuccess").isEmpty())
    }

    @Test
    fun subscriptionExpiryIsCachedAndReverifiedNearExpiry() {
        PlayTestAccount.pay()
        init("vip_month")
        await("onProductsUpdateFinished")
        settle()
        // Ten days out counts as far from expiry, so the next init keeps the cached value.
        val inTenDays = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10)
        verifierAnswers("{\"valid\":true,\"subscriptionExpireTime\":$inTenDays}")
        BillingWrapper.buySubscription(activity, "vip_month", "shop", null)
        await("onPurchaseSuccess")
        // The expiry message ends with the verifier's expiry time in milliseconds.
        assertTrue(await("onSubscriptionExpirationUpdated")[0].endsWith(";$inTenDays"))

        // Owned again at the next init: far from expiry, not verified again.
        init("vip_month")
        // The re-init finds the subscription owned and sends a second OnPaymentOk without a new
        // verification.
        await("OnPaymentOk", 2)
        settle()
        assertEquals(1, server.requestCount)

        // Without the cached expiry it is verified again; one hour from expiry, once more.
        BillingWrapper.resetSubscriptionExpirations()
        val inOneHour = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
        // Answers are used in order: the first init gets an expiry one hour away, near enough that
        // the following init verifies again and gets ten days.
        verifierAnswers("{\"valid\":true,\"subscriptionExpireTime\":$inOneHour}")
        verifierAnswers("{\"valid\":true,\"subscriptionExpireTime\":$inTenDays}")
        init("vip_month")
        await("onSubscriptionExpirationUpdated", 2)
        init("vip_month")
        await("onSubscriptionExpirationUpdated", 3)
        // One request from the purchase and one from each of the last two inits.
        assertEquals(3, server.requestCount)
    }
}
