package example

import android.app.Activity
import android.os.Looper
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform_unity.services.purchases.BillingWrapper
import com.unity3d.player.UnityPlayer
import org.robolectric.Shadows.shadowOf
import stubserver.VerifierServer

/**
 * The Kotlin billing wrapper as Unity calls it, on the Play Billing stand-in (unpaid) with the
 * local receipts verifier (refusing). Prints what reaches Unity.
 */
object BillingExample {
    private const val BINDING = "TFGBillingManagerBinding"

    fun run(activity: Activity) {
        UnityPlayer.currentActivity = activity
        val verifier = VerifierServer()
        ReceiptVerifierServer.baseUrl = verifier.url()

        BillingWrapper.setCustomPayload(mapOf("__wildlife_platform_productid" to "game_gems_100"))
        BillingWrapper.init(activity, arrayOf("gems_100", "vip_month", "Bad Id"), arrayOf("gems_100"),
            arrayOf("analytics"), true, "example-device")
        waitFor("onProductsUpdateFinished", 1)
        BillingWrapper.setCustomPlayerId("player-42")
        println("billing: getProductsList() = ${BillingWrapper.getProductsList()}")
        BillingWrapper.requestProducts()
        waitFor("onProductsUpdateFinished", 2)

        BillingWrapper.buyProduct(activity, "gems_100", "shop")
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
        waitFor("onProductsUpdateFinished", 3)
        println("billing: getProductsList() = ${BillingWrapper.getProductsList()}")

        UnityPlayer.messages.filter { it[0] == BINDING }.forEach { println("billing: Unity got ${it[1]}(\"${it[2]}\")") }
        println("billing: receipts verifier requests: ${verifier.requests.size}")
        verifier.stop()
    }

    private fun waitFor(method: String, count: Int) {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (UnityPlayer.messages.count { it[0] == BINDING && it[1] == method } >= count) return
            Thread.sleep(20)
        }
        println("billing: no $method after 6 s")
    }
}
