/*
 * Turns Play's purchase-flow callback into game events. The set methods record the currency, the
 * product being bought and a fallback game product id; onPurchasesUpdated reads them when Play
 * answers. An OK answer converts each Purchase with toPurchaseCompat, reports pending ones as
 * errors and hands the whole list to UpdatePurchaseHandler. Any other code only sends analytics
 * and a listener error.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

/**
 * Play's answer to a purchase flow: paid purchases go to verification, a pending one is reported,
 * a cancel or failure ends the flow with an error.
 */
class PurchaseUpdatedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseHandler: UpdatePurchaseHandler
) : PurchasesUpdatedListener {
    /**
     * Volatile, so values set before a flow are seen by the callback even when it runs on another
     * thread.
     */
    @Volatile
    private var currencyCode = ""
    @Volatile
    private var currentProduct: PurchaseInfo? = null
    @Volatile
    private var gameProductId: String? = null

    fun setCurrencyCode(currencyCode: String) {
        this.currencyCode = currencyCode
    }

    fun setCurrentProduct(product: PurchaseInfo) {
        currentProduct = product
    }

    fun setGameProductId(gameProductId: String?) {
        this.gameProductId = gameProductId
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Read once, so one callback uses one product even if setCurrentProduct runs meanwhile.
        // With no product set, the sku is empty.
        val product = currentProduct
        val sku = product?.sku ?: ""
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val compats = purchases.orEmpty().map { purchase ->
                    val isSub = product != null && product.isSubscription && product.sku in purchase.products
                    purchase.toPurchaseCompat(
                        if (isSub) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP,
                        currencyCode, product?.gameProductId ?: gameProductId
                    )
                }
                // Pending purchases are reported but stay in the list that is passed on;
                // toPurchaseCompat turns every state other than purchased into PENDING.
                compats.filter { it.purchaseState == PurchaseCompat.PENDING }.forEach {
                    billingListener.onPurchaseError(PurchaseErrorResult(it.sku, PurchaseErrorType.PURCHASE_PENDING, "Purchase is pending"))
                }
                // false is the restore flag, which RestorePurchasesCallback sets to true.
                purchaseHandler.handlePurchasesUpdate(result.responseCode, compats, false)
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                billingAnalytics.onPurchaseCanceled(sku)
                billingListener.onPurchaseError(PurchaseErrorResult(sku, PurchaseErrorType.USER_CANCELED, "Purchase canceled"))
            }

            else -> {
                // Any other code, such as 7 for an already owned item, ends as FAILED, with the
                // numeric code in the message.
                billingAnalytics.onPaymentFailed(sku, result.responseCode, result.debugMessage)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(sku, PurchaseErrorType.FAILED, "Google SDK Failed with code " + result.responseCode)
                )
            }
        }
    }
}

/**
 * Play's purchase as PurchaseCompat. Play's states (PURCHASED 1, PENDING 2) become PurchaseCompat's
 * (PURCHASED 0, PENDING 4); only PURCHASED is granted.
 */
internal fun Purchase.toPurchaseCompat(itemType: String, currencyCode: String, gameProductId: String?): PurchaseCompat {
    // A null order id becomes empty. originalOrderId keeps the part before "..": "abc..1" gives
    // "abc", and an id without ".." is kept whole.
    val orderId = orderId ?: ""
    return PurchaseCompat(
        signature = signature,
        itemType = itemType,
        currencyCode = currencyCode,
        orderId = orderId,
        originalOrderId = orderId.substringBefore(".."),
        packageName = packageName,
        sku = products.firstOrNull() ?: "",
        purchaseTime = purchaseTime,
        purchaseState = if (purchaseState == Purchase.PurchaseState.PURCHASED) PurchaseCompat.PURCHASED else PurchaseCompat.PENDING,
        developerPayload = developerPayload ?: "",
        isAcknowledged = isAcknowledged,
        token = purchaseToken,
        originalJson = originalJson,
        subscriptionExpireTime = 0L,
        isAutoRenewing = isAutoRenewing,
        gameProductId = gameProductId,
        validationRetryCount = 0,
        originalPurchase = this
    )
}
