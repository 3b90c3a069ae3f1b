/*
 * Each verification runs on one worker thread in the order verifyReceipt queued it. The request
 * takes the device fields plus the latest values given to the volatile setters. A valid verdict is
 * copied onto the purchase, and a copy of the purchase is stored under its id in one JSON map in
 * prefs. Every read-modify-write of that map holds this object's lock, so a removal cannot run
 * between a load and its save.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.content.SharedPreferences
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.eldatec.libs.core.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.Executors

/**
 * Has the receipts verifier check each purchase, off the main thread, with this device's and
 * player's data. A valid receipt is kept (prefs) with what the verifier says of it; a transport
 * failure is retried MAX_RETRIES times before it is reported.
 */
class ReceiptVerifier(
    private val prefs: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val deviceId: String,
    private val deviceModel: String,
    @Volatile private var enabledServices: List<String>,
    private val isDebug: Boolean,
    @Volatile private var adId: String?,
    @Volatile private var customPlayerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper
) {
    /**
     * verify calls these on the executor's worker thread, not the main thread; onValidReceipt
     * comes only after the purchase is stored.
     */
    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)
        fun onInvalidReceipt(purchase: PurchaseCompat, errorCode: Int, errorMessage: String)
        fun onException(exception: Exception)
    }

    /**
     * One thread runs one verification at a time; a retry goes back through verifyReceipt into
     * this same queue.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val gson = Gson()
    @Volatile
    private var payloadBuilder: PayloadBuilder? = null

    /**
     * shutdownNow interrupts the running task and drops queued ones; after it, execute in
     * verifyReceipt rejects new work.
     */
    fun stopVerifier() {
        executor.shutdownNow()
        server.cancelAll()
    }

    fun setEnabledServices(enabledServices: List<String>) {
        this.enabledServices = enabledServices
    }

    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        this.customPlayerIdProvider = provider
    }

    fun setAdId(adId: String?) {
        this.adId = adId
    }

    /**
     * Each call deserializes the stored map again, so editing the returned purchases does not
     * change what is stored.
     */
    @Synchronized
    fun getVerifiedPurchases(): List<PurchaseCompat> = load().values.toList()

    @Synchronized
    fun removeAllSubscriptions() {
        // Keeps only non-subscriptions, e.g. stored {a: subscription, b: one-off} becomes {b}.
        save(load().filterValues { !it.isSubscription })
    }

    @Synchronized
    fun removeAllPurchases() {
        save(emptyMap())
    }

    /**
     * Returns at once; the outcome reaches the caller only through the listener.
     */
    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        executor.execute { verify(purchase, listener) }
    }

    private fun verify(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // A key for each purchase id, e.g. id "abc" gives "verifyReceipt:abc", so each purchase
        // has its own retry state.
        val operation = OPERATION + purchase.id
        val answer = try {
            server.verify(request(purchase))
        } catch (e: Exception) {
            Logger.log(this, "Receipt verification failed: ${e.message}")
            // The count lives on the purchase object. With MAX_RETRIES 2, the first and second
            // failures retry (count 0→1, 1→2) and the third reports onException, so there are
            // three attempts in all.
            if (purchase.validationRetryCount < MAX_RETRIES) {
                purchase.validationRetryCount++
                retryHelper.retryInfinitely(operation) { verifyReceipt(purchase, listener) }
            } else {
                retryHelper.resetWaitTime(operation)
                listener.onException(e)
            }
            return
        }
        // Reached only when the server answered, whether or not the receipt is valid.
        retryHelper.resetWaitTime(operation)
        // An invalid receipt is neither stored nor updated from the verdict; a null message
        // becomes "Invalid receipt".
        if (!answer.valid) {
            listener.onInvalidReceipt(purchase, answer.code, answer.message ?: "Invalid receipt")
            return
        }
        // Exact, case-sensitive match on the enum name; a null or unmatched name gives PRODUCTION.
        purchase.receiptType = ReceiptType.values().firstOrNull { it.name == answer.receiptType } ?: ReceiptType.PRODUCTION
        purchase.subscriptionExpireTime = answer.subscriptionExpireTime
        purchase.isFreeTrial = answer.isFreeTrial
        purchase.account = answer.account ?: ""
        purchase.isUpgraded = answer.isUpgraded
        purchase.cancellationDateTime = answer.cancellationDateTime
        // Same lock as the @Synchronized methods, so a concurrent removeAllPurchases is not
        // overwritten by a stale map.
        synchronized(this) {
            // Keyed by id, so verifying the same purchase again replaces its entry; the stored
            // copy drops originalPurchase, while the listener still gets the full object.
            save(load() + (purchase.id to purchase.copy(originalPurchase = null)))
        }
        listener.onValidReceipt(purchase)
    }

    /**
     * Built on each attempt, so setter changes reach later attempts, retries included; the
     * provider and builder callbacks run on the worker thread.
     */
    private fun request(purchase: PurchaseCompat) = ReceiptVerificationRequest(
        deviceId, deviceModel, enabledServices, isDebug, adId,
        customPlayerIdProvider?.onCustomPlayerIdRequested(),
        payloadBuilder?.onPayloadRequested(),
        ReceiptVerificationRequest.Receipt(
            purchase.sku, purchase.token, purchase.orderId, purchase.packageName, purchase.signature,
            purchase.originalJson, purchase.itemType, purchase.purchaseTime, purchase.currencyCode,
            purchase.gameProductId
        )
    )

    private fun load(): Map<String, PurchaseCompat> {
        // No stored key yet gives an empty map.
        val json = prefs.getString(KEY, null) ?: return emptyMap()
        return try {
            gson.fromJson(json, object : TypeToken<Map<String, PurchaseCompat>>() {}.type)
        } catch (e: Exception) {
            // Unreadable JSON is treated as empty, so the next save replaces it.
            emptyMap()
        }
    }

    private fun save(purchases: Map<String, PurchaseCompat>) {
        // apply updates the in-memory prefs at once and writes to disk later, so the next load in
        // this process already sees it.
        prefs.edit().putString(KEY, gson.toJson(purchases)).apply()
    }

    private companion object {
        const val KEY = "verifiedPurchases"
        const val OPERATION = "verifyReceipt:"
        /**
         * Retries after the first attempt, not the total number of attempts.
         */
        const val MAX_RETRIES = 2
    }
}
