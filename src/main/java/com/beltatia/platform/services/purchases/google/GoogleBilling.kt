/*
 * Implements the IBilling contract on top of the Play Billing client, which connects when the
 * object is built. Until the client reports it is ready, work is held in a tag-keyed map; after
 * that, work runs on one background thread. Purchase and subscription requests wait for the
 * product catalogue held by productsManager. They record the chosen product with the
 * purchase-updated listener, then launch the Play flow. Consumption goes through purchaseConsumer,
 * and outcomes reach billingListener and the analytics. skuList, currencyCode and the payload
 * builder are shared state that later queries and purchases read when they run.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.ConsumeInfo
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GoogleBilling internal constructor(
    internal val billingClient: BillingClient,
    internal var skuList: List<String>,
    private val billingAnalytics: BillingAnalytics,
    internal val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    internal val purchaseHandler: UpdatePurchaseHandler,
    private val validator: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    internal val retryHelper: RetryHelper,
    private val debug: Boolean,
    internal val productsManager: ProductsManager,
    private val purchaseConsumer: PurchaseConsumer,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
    context: Context,
) : IBilling {
    /**
     * The value is stored here and also pushed to the purchase-updated listener on every
     * assignment, so both hold the same code.
     */
    internal var currencyCode = ""
        set(value) {
            field = value
            purchaseUpdated.setCurrencyCode(value)
        }

    // Operations queued until the billing client finishes connecting, keyed by request tag
    private val pendingOperations: MutableMap<String, Runnable> = mutableMapOf()
    /**
     * A single thread, so queued operations, setup work and product queries run one at a time in
     * the order they were submitted.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Lazy, so one Runnable instance is reused after a successful connection and after each
     * updateInstance call. It does nothing if the client is not ready when it runs.
     */
    private val setupListener by lazy {
        Runnable {
            if (isBillingAvailable()) {
                startProductsListUpdate(ProductsUpdateCallback(this))
            }
        }
    }
    /**
     * Never null, because setPayloadBuilder maps a null argument to EMPTY.
     */
    private var payloadBuilder = PayloadBuilder.EMPTY

    init {
        // The subscription cache is initialised before connecting and torn down in onDestroy.
        SubscriptionCache.Init(context, debug)
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val resultCode = result.responseCode
                Logger.log(
                    this@GoogleBilling,
                    "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(resultCode).label}"
                )
                // Listeners hear the outcome first, with true only for OK. Codes other than OK and
                // BILLING_UNAVAILABLE get no further handling beyond the log.
                billingListener.onBillingStarted(resultCode == BillingClient.BillingResponseCode.OK)
                when (resultCode) {
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        billingListener.onPurchasesDisabled(result.debugMessage)
                    }

                    BillingClient.BillingResponseCode.OK -> {
                        // Resets the wait kept under the "updateProducts" tag, the same tag used
                        // by handleProductsListUpdateError's retries and by setupPurchase.
                        retryHelper.resetWaitTime("updateProducts")
                        executor.execute(setupListener)
                        // Queued work is submitted after the setup runnable, so it runs after it.
                        // Only the last operation stored under each tag is present, because
                        // executeWhenInitialized overwrites by key.
                        for ((_, runnable) in pendingOperations) {
                            executor.execute(runnable)
                        }
                        pendingOperations.clear()
                    }
                }
            }

            // The disconnect is only logged and nothing here reconnects. Later isReady checks
            // decide whether new work is queued instead of run.
            override fun onBillingServiceDisconnected() {
                Logger.log(
                    this@GoogleBilling,
                    "onBillingServiceDisconnected"
                )
            }
        })
    }

    @Synchronized
    override fun onDestroy() {
        validator.stopVerifier()
        SubscriptionCache.destroy()
    }

    override fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>,
    ) {
        // The new lists take effect on the next product load, which the setupListener run below
        // starts if the client is ready.
        skuList = productsList
        purchaseConsumer.consumableSkus = consumablesList
        validator.setEnabledServices(enabledServicesList)
        executor.execute(setupListener)
    }

    private fun isBillingAvailable(): Boolean {
        return billingClient.isReady
    }

    override fun requestPurchase(
        sku: String,
        activity: Activity,
        gameLocation: String,
    ) {
        // If no products are loaded yet, the purchase waits for a product load through
        // ProductsLoadedCallback; otherwise it runs at once on the caller's thread.
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting purchase; sku=$sku")
            try {
                // A missing product has already been reported inside setupPurchase, so the request
                // just stops here.
                setupPurchase(sku, gameLocation, false)
            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val purchaseParams = BillingFlowParams.newBuilder()
            productsManager.setDetails(purchaseParams, sku)
            launchBillingFlow(sku, activity, purchaseParams)
        }
    }

    override fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String?
    ) {
        executeWhenProductsLoaded {
            Logger.log(this, "Requesting subscription; sku=$sku")
            try {
                setupPurchase(sku, gameLocation, true)
            } catch (e: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }

            val purchaseParams = BillingFlowParams.newBuilder()
            productsManager.setDetails(purchaseParams, sku)
            // A null idToReplace is looked up as an empty sku. With no stored purchase or an empty
            // token, no update params are set and the flow is a plain new subscription.
            val oldPurchaseToken = getPurchase(idToReplace ?: "")?.token
            if (!oldPurchaseToken.isNullOrEmpty()) {
                productsManager.setUpdateParams(purchaseParams, oldPurchaseToken)
            }

            launchBillingFlow(sku, activity, purchaseParams)
        }
    }

    private fun setupPurchase(sku: String, gameLocation: String, isSub: Boolean) {
        val product = getProduct(sku)
        val gameId = getGameProductId()

        // The start is recorded before the product check, so a missing product still produces a
        // started event followed by a not-loaded event and an error to the listener.
        billingAnalytics.onPurchaseStarted(sku, gameLocation, gameId)
        if (product == null) {
            retryHelper.resetWaitTime("updateProducts")
            sendProductNotFoundEvent(sku)
            throw ProductNotAvailableException()
        }

        // Only the sku, the subscription flag and the game id are known here. The other fields keep
        // their defaults.
        val info = PurchaseInfo(sku, isSubscription = isSub, gameProductId = gameId)
        purchaseUpdated.setCurrentProduct(info)
    }

    private fun sendProductNotFoundEvent(sku: String) {
        billingAnalytics.onProductNotLoaded(sku)
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                sku,
                PurchaseErrorType.FAILED,
                "Product $sku not found"
            )
        )
    }

    private fun launchBillingFlow(
        sku: String,
        activity: Activity,
        purchaseParams: BillingFlowParams.Builder,
    ) {
        Logger.log(this, "Google billing launching purchase")
        val result = billingClient.launchBillingFlow(activity, purchaseParams.build())
        // Only an immediate failure from launching the flow is reported here: to analytics with
        // the raw code and message, and to the listener as FAILED.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPaymentFailed(sku, result.responseCode, result.debugMessage)
            billingListener.onPurchaseError(
                PurchaseErrorResult(
                    sku,
                    PurchaseErrorType.FAILED,
                    "Google SDK Failed with code " + result.responseCode
                )
            )
        }
    }

    override fun resetSubscriptionExpirations() {
        // Clears the subscriptions held by the verifier, then the expirations in the cache.
        try {
            validator.removeAllSubscriptions()
            SubscriptionCache.getInstance().resetSubscriptionExpirations()
        } catch (e: Exception) {
            // When debug is set the failure is rethrown wrapped; otherwise it is only logged as a
            // warning.
            if (debug) {
                throw RuntimeException(e)
            }
            Logger.warn(this, e)
        }
    }

    override fun finishTransaction(sku: String, isRestore: Boolean) {
        Logger.log(this, "Finishing transaction for $sku")
        val purchase = getPurchase(sku)
        // With no stored purchase for the sku, nothing is consumed and no callback runs.
        if (purchase != null) {
            purchaseConsumer.consumeProduct(purchase) {
                unfinishedTransactionsManager.removeUnfinishedTransaction(sku)

                val isConsumable = purchaseConsumer.consumableSkus.contains(sku)
                // Success is counted for non-restores and for any consumable. For example,
                // isRestore=true with a sku not in consumableSkus skips the event.
                if (!isRestore || isConsumable) {
                    billingAnalytics.onPurchaseSucceeded(sku)
                }
            }
        }
    }

    /**
     * The older wrapper's explicit consume: the sku is consumed on Play even when it was not
     * listed as a consumable, then the listener hears the outcome.
     */
    internal fun consumeProduct(sku: String) {
        val purchase = getPurchase(sku)
        if (purchase == null) {
            // A missing purchase is reported as a failed consume with an empty order id.
            billingListener.onConsumeFinished(ConsumeInfo(sku, ""), false)
            return
        }
        if (!purchaseConsumer.consumableSkus.contains(sku)) {
            // The sku stays in the consumable list, so later finishTransaction calls also treat it
            // as consumable.
            purchaseConsumer.consumableSkus += sku
        }
        purchaseConsumer.consumeProduct(purchase) {
            unfinishedTransactionsManager.removeUnfinishedTransaction(sku)
            billingAnalytics.onPurchaseSucceeded(sku)
            billingListener.onConsumeFinished(ConsumeInfo(sku, purchase.orderId), true)
        }
    }

    override fun requestProducts() {
        startProductsListUpdate()
    }

    /**
     * Only subscription-type details are queried, for the whole skuList; when skuList is empty
     * nothing is queried.
     */
    private fun startProductsListUpdate(onComplete: () -> Unit = {}) {
        executeWhenInitialized("updateProducts") {
            if (skuList.isNotEmpty()) {
                productsManager.queryProductDetails(
                    billingClient,
                    BillingClient.ProductType.SUBS,
                    skuList, QueryProductDetailsCallback(this, onComplete)
                )
            }
        }
    }

    internal fun handleProductsListUpdateError(result: BillingResult, onComplete: () -> Unit) {
        billingListener.onProductsUpdateFailed("Google SDK failed with code " + result.responseCode)
        // Retries under the same "updateProducts" tag that the setup and missing-product paths
        // reset, and passes the same onComplete to each retry.
        retryHelper.retryInfinitely("updateProducts") { startProductsListUpdate(onComplete) }
    }

    /**
     * A sku counts as loaded when any ProductInfo has the same sku; for example, skuList [a, b]
     * with only a loaded returns [b].
     */
    internal fun getNotLoadedSkus(): List<String> =
        skuList.filter { sku ->
            getProductsList().none { productInfo -> productInfo.sku == sku }
        }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    private fun getProduct(sku: String): ProductInfo? {
        Logger.log(this, "Retrieving product; sku=$sku")
        return productsManager.getProductInfo(sku)
    }

    override fun restorePurchases() {
        // Uses the tag "restorePurchases", so repeated calls made before the client is ready
        // collapse into one queued restore.
        executeWhenInitialized("restorePurchases") {
            billingAnalytics.onRestoreRequested()
            Logger.log(this, "Restoring purchases")
            // Stored purchases and subscription expirations are cleared first, so the restore
            // query rebuilds them.
            validator.removeAllPurchases()
            resetSubscriptionExpirations()
            queryPurchases(true, RestorePurchasesCallback(this))
        }
    }

    override fun getPurchases(): List<PurchaseInfo> {
        return purchasedProductsManager.getPurchasedProducts()
    }

    private fun getPurchase(sku: String): PurchaseInfo? {
        return purchasedProductsManager.getPurchase(sku)
    }

    /**
     * Runs the work on the executor when the client is ready. Otherwise it stores the runnable
     * under requestTag, replacing any earlier one with that tag, until setup reports OK.
     */
    private fun executeWhenInitialized(requestTag: String, runnable: Runnable) {
        if (isBillingAvailable()) {
            executor.execute(runnable)
        } else {
            pendingOperations[requestTag] = runnable
        }
    }

    private fun executeWhenProductsLoaded(runnable: Runnable) {
        if (productsManager.isEmpty()) {
            startProductsListUpdate(ProductsLoadedCallback(runnable))
        } else {
            runnable.run()
        }
    }

    internal fun queryPurchases(isRestore: Boolean, listener: OnQueryPurchasesListener) {
        // The query object is built now, so it captures the currency code and game product id
        // current at this call even if it runs later.
        executeWhenInitialized(
            "queryPurchases",
            PurchaseQuery(
                billingClient,
                billingAnalytics,
                listener,
                currencyCode,
                getGameProductId(),
                retryHelper,
                purchasedProductsManager,
                isRestore
            )
        )
    }

    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder ?: PayloadBuilder.EMPTY
        // The validator receives the argument as passed, null included, while the local field
        // never holds null.
        validator.setPayloadBuilder(payloadBuilder)
        // The game product id is derived from the new builder and pushed to the purchase-updated
        // listener.
        purchaseUpdated.setGameProductId(getGameProductId())
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(customPlayerIdProvider)
    }

    fun setAdId(adId: String?) {
        validator.setAdId(adId)
    }

    fun getGameProductId(): String? {
        // Null when the builder returns no payload map or the map has no entry for this key.
        return payloadBuilder.onPayloadRequested()?.get("__wildlife_platform_productid")
    }
}
