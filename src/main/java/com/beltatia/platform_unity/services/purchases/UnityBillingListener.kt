/*
 * Forwards BillingListener callbacks to a Unity GameObject as string messages. Each callback logs,
 * then calls sendUnityEvent with the fixed target name, a Unity method name and a flat payload.
 * The payload is pipe-separated SKUs, semicolon-separated fields, or JSON for restores. The sender
 * is a constructor parameter that defaults to UnityPlayer.UnitySendMessage, so callers can pass a
 * different function.
 */
package com.beltatia.platform_unity.services.purchases

import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseInfo

import java.util.ArrayList

class UnityBillingListener @JvmOverloads constructor(
    private val sendUnityEvent: (String, String, String) -> Unit = ::unitySendMessage
) : BillingListener {

    private val targetClass: String = "TFGBillingManagerBinding"

    override fun onProductsUpdateFinished(skusNotLoaded: List<String> ) {
        Logger.log(this, "onProductsUpdateFinished")
        // An empty list sends an empty string, and ["a","b"] sends a|b.
        val skus = skusNotLoaded.joinToString(separator = "|")
        sendUnityEvent(targetClass, "onProductsUpdateFinished", skus)
    }

    override fun onProductsUpdateFailed(errorReason: String) {
        Logger.log(this, "onProductsUpdateFailed; errorReason %s", errorReason)
        sendUnityEvent(targetClass, "onProductsUpdateFailed", errorReason)
    }

    override fun onPurchasesDisabled(errorReason: String) {
        Logger.log(this, "onPurchasesDisabled; errorReason %s", errorReason)
        sendUnityEvent(targetClass, "onPurchasesDisabled", errorReason)
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseInfo>) {
        Logger.log(this, "onPurchasesRestoreFinished; success=%b", success)
        // Only the sku and orderId of each purchase reach Unity; the rest of PurchaseInfo is
        // dropped before serialising.
        val restoredPurchases = ArrayList<RestoredPurchase>()
        for (purchase in purchases) {
            restoredPurchases.add(RestoredPurchase(purchase.sku, purchase.orderId))
        }
        val args = RestorePurchasesArgs(success, restoredPurchases)
        val data: String = Gson().toJson(args)
        sendUnityEvent(targetClass, "onPurchasesRestoreFinished", data)
    }

    override fun onPurchaseSuccess(sku: String, orderId: String) {
        Logger.log(this, "onPurchaseSuccess")
        sendUnityEvent(targetClass, "onPurchaseSuccess", "$sku;$orderId")
    }

    override fun onPaymentOk(sku: String, orderId: String) {
        Logger.log(this, "OnPaymentOk")
        // Unlike the other callbacks, this Unity method name starts with a capital O, so the
        // receiving script must use that exact name.
        sendUnityEvent(targetClass, "OnPaymentOk", "$sku;$orderId")
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError  ${result.type}")
        // Sent as the enum name and the message joined by ";", for example
        // RECEIPT_INVALID;<message>.
        sendUnityEvent(targetClass, "onPurchaseError", "${result.type.name};${result.errorMessage}")
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.sku, purchaseInfo.subscriptionExpireTime)
        sendUnityEvent(targetClass, "onSubscriptionExpirationUpdated",
            "${purchaseInfo.sku};${purchaseInfo.orderId};${purchaseInfo.token};${purchaseInfo.subscriptionExpireTime}"
        )
    }
}

private fun unitySendMessage(gameObject: String, methodName: String, message: String) {
    UnityPlayer.UnitySendMessage(gameObject, methodName, message)
}
