/*
 * Calls the Kotlin billing wrapper, the Java wrapper and the deep link sender. Each result reaches
 * Unity as a message recorded in UnityPlayer.messages, whose first three elements are read as
 * receiver, method and argument. waitFor counts the messages sent to BINDING under one method name
 * and waits until the count reaches a running total. Those totals keep rising across the whole
 * run: the Java Init waits for the fourth onProductsUpdateFinished, because the Kotlin part
 * produced three. printSince lists BINDING messages from a given index, and the deep link part
 * counts messages sent to TFGDeepLinkListener.
 */
package example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform_unity.services.purchases.BillingWrapper
import com.eldatec.libs.billing.unity.BillingWrapper as JavaBillingWrapper
import com.eldatec.libs.billing.unity.DeepLinkSender
import com.unity3d.player.UnityPlayer
import org.robolectric.Shadows.shadowOf
import stubserver.VerifierServer

/**
 * The Kotlin billing wrapper, then the older Java one and the deep link sender, as Unity calls
 * them, on the Play Billing stand-in (unpaid) with the local receipts verifier (refusing). Prints
 * what reaches Unity.
 */
object BillingExample {
    /**
     * The receiver name that both wrappers' messages are filtered on.
     */
    private const val BINDING = "TFGBillingManagerBinding"

    fun run(activity: Activity) {
        UnityPlayer.currentActivity = activity
        val verifier = VerifierServer()
        // Points receipt verification at the local server before any billing call can reach it.
        ReceiptVerifierServer.baseUrl = verifier.url()

        BillingWrapper.setCustomPayload(mapOf("__wildlife_platform_productid" to "game_gems_100"))
        // The first array includes coins-free ids plus one with a space in it. gems_100 also
        // appears in the second array.
        BillingWrapper.init(activity, arrayOf("gems_100", "vip_month", "Bad Id"), arrayOf("gems_100"),
            arrayOf("analytics"), true, "example-device")
        waitFor("onProductsUpdateFinished", 1)
        BillingWrapper.setCustomPlayerId("player-42")
        println("billing: getProductsList() = ${BillingWrapper.getProductsList()}")
        BillingWrapper.requestProducts()
        waitFor("onProductsUpdateFinished", 2)

        BillingWrapper.buyProduct(activity, "gems_100", "shop")
        // The purchase waits count 1, 2 and 3, one more onPurchaseError for each buy. coins_5 is
        // not in the list passed to init.
        waitFor("onPurchaseError", 1)
        BillingWrapper.buyProduct(activity, "coins_5", "shop")
        waitFor("onPurchaseError", 2)
        BillingWrapper.buySubscription(activity, "vip_month", "shop", "vip_week")
        waitFor("onPurchaseError", 3)
        BillingWrapper.restorePurchases()
        waitFor("onPurchasesRestoreFinished", 1)
        BillingWrapper.finishTransaction("gems_100", false)
        BillingWrapper.resetSubscriptionExpirations()
        BillingWrapper.init(activity, arrayOf("gems_100", "vip_month"), arrayOf("gems_100"), arrayOf("analytics"),
            true, "example-device")
        // This second init brings the onProductsUpdateFinished count to 3.
        waitFor("onProductsUpdateFinished", 3)
        println("billing: getProductsList() = ${BillingWrapper.getProductsList()}")

        // Starting from index 0, this prints every BINDING message from the Kotlin part.
        printSince(0)
        println("billing: receipts verifier requests: ${verifier.requests.size}")

        // The older Java wrapper, as Unity calls it
        val start = UnityPlayer.messages.size
        JavaBillingWrapper.SetCustomPayload(mapOf("__wildlife_platform_productid" to "game_gems_100"))
        JavaBillingWrapper.Init(activity, "example-public-key", arrayOf("gems_100", "vip_month"), arrayOf("analytics"), true)
        // The count is cumulative: it is 4 because three onProductsUpdateFinished messages came
        // from the Kotlin wrapper.
        waitFor("onProductsUpdateFinished", 4)
        JavaBillingWrapper.SetCustomPlayerId("player-42")
        println("billing (Java): IsAvailable() = ${JavaBillingWrapper.IsAvailable()}")
        println("billing (Java): IsPayingUser() = ${JavaBillingWrapper.IsPayingUser()}")
        JavaBillingWrapper.MarkPayingUser()
        println("billing (Java): after MarkPayingUser, IsPayingUser() = ${JavaBillingWrapper.IsPayingUser()}")
        println("billing (Java): IsOnFreeTrial() = ${JavaBillingWrapper.IsOnFreeTrial()}")
        println("billing (Java): GetProduct(\"gems_100\") = ${JavaBillingWrapper.GetProduct("gems_100")}")
        println("billing (Java): GetProductsList() = ${JavaBillingWrapper.GetProductsList()}")
        println("billing (Java): GetPurchase(\"gems_100\") = ${JavaBillingWrapper.GetPurchase("gems_100")}")
        println("billing (Java): GetCountryCode() = ${JavaBillingWrapper.GetCountryCode()}")
        JavaBillingWrapper.BuyProduct(activity, "gems_100", "shop", mapOf("campaign" to "example"))
        // The Java wrapper reports purchases under onPurchaseFinished, so this count starts again
        // at 1.
        waitFor("onPurchaseFinished", 1)
        JavaBillingWrapper.BuySubscription(activity, "vip_month", "shop", emptyMap(), arrayOf("vip_week"))
        waitFor("onPurchaseFinished", 2)
        JavaBillingWrapper.Consume("gems_100")
        waitFor("onConsumeFinished", 1)
        JavaBillingWrapper.UpdateProducts()
        waitFor("onProductsUpdateFinished", 5)
        JavaBillingWrapper.UpdatePurchases()
        waitFor("onPurchasesUpdateFinished", 1)
        JavaBillingWrapper.ResetSubscriptionExpirations()
        JavaBillingWrapper.InitAmazon(activity, arrayOf("gems_100"), arrayOf(), true)
        println("billing (Java): InitAmazon after Init keeps the Google billing: ${JavaBillingWrapper.IsAvailable()}")
        // start was taken before the Java part, so only messages from the Java wrapper onwards are
        // printed.
        printSince(start)

        // Deep links: the host activity gets one before Unity's listener is up
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://offer/42"))
        // This counts TFGDeepLinkListener messages before the receiver is marked alive. The
        // listing below prints every such message by the end, showing what DeepLinkReceiverIsAlive
        // and the second link added.
        println("deep links: before DeepLinkReceiverIsAlive, Unity got ${UnityPlayer.messages.count { it[0] == "TFGDeepLinkListener" }}")
        DeepLinkSender.DeepLinkReceiverIsAlive()
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://event/7"))
        UnityPlayer.messages.filter { it[0] == "TFGDeepLinkListener" }
            .forEach { println("deep links: Unity got ${it[1]}(\"${it[2]}\")") }
        verifier.stop()
    }

    private fun printSince(start: Int) {
        // drop yields nothing when start is at or past the end, so nothing is printed.
        UnityPlayer.messages.drop(start).filter { it[0] == BINDING }
            .forEach { println("billing: Unity got ${it[1]}(\"${it[2]}\")") }
    }

    /**
     * The looper is idled before each check, so messages posted to the main thread are sent before
     * counting. 300 rounds with a 20 ms sleep give about 6 s. The method returns as soon as the
     * running total is reached and only prints when it is not.
     */
    private fun waitFor(method: String, count: Int) {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (UnityPlayer.messages.count { it[0] == BINDING && it[1] == method } >= count) return
            Thread.sleep(20)
        }
        println("billing: no $method after 6 s")
    }
}
