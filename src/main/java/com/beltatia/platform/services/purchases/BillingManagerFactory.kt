/*
 * Assembles the Google Play backend from the settings. Play's purchase updates flow from
 * PurchaseUpdatedListener to UpdatePurchaseHandler, then to the subscription and purchase
 * verifiers, which use the acknowledger. One InternalGoogleBillingListener, one RetryHelper on a
 * single-thread scheduler, one ReceiptVerifier and one PurchasedProductsManager are shared across
 * these pieces. The BillingClient can only be built once its purchase listener exists, so the
 * acknowledger and consumer are created first and given the client afterwards. A feature check on
 * the new client chooses between the ProductDetails and SkuDetails product managers, and the type
 * NONE yields no backend at all.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.DeviceInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.google.InternalGoogleBillingListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.UpdatePurchaseHandler
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.products.SkuDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import java.util.concurrent.Executors

object BillingManagerFactory {
    /**
     * BillingManager's FreeTrialHandler opens this same file, and here it backs both the
     * unfinished-transaction store and the free-trial handler.
     */
    internal const val SHARED_PREFS_KEY = "com.topfreegames.billing"
    private const val RECEIPTS_VERIFIER_SHARED_PREFS_KEY = "gbrvpp"

    @JvmStatic
    fun createBillingManager(settings: BillingManagerSettings): IBilling? {
        // The when covers every BillingManagerType value, so adding a value to the enum requires a
        // branch here.
        return when (settings.type) {
            BillingManagerType.GOOGLE -> createGoogleBillingManager(settings)
            BillingManagerType.NONE -> null
        }
    }

    private fun createGoogleBillingManager(settings: BillingManagerSettings): IBilling {
        val billingListener = settings.billingListener
        val billingAnalytics = settings.billingAnalytics
        // BillingManagerBuilder.withGoogle always puts a verifier, so settings built through it
        // pass; without the property this cast throws.
        val receiptVerifierServer = settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) as ReceiptVerifierServer
        // The safe cast yields null when no provider was set, and the verifier then runs without
        // one.
        val customPlayerIdProvider = settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER) as? CustomPlayerIdProvider
        val deviceModel = DeviceInfoRetriever.getDeviceModel()

        // internalListener is passed to every verifier and handler below, which all share this one
        // listener.
        val internalListener = InternalGoogleBillingListener(billingListener, billingAnalytics)
        val context = settings.context
        val isDebug = settings.isDebug
        val billingPrefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val unfinishedPurchases = UnfinishedTransactionsManager(billingPrefs)
        // The pool has one thread, so tasks scheduled by the shared RetryHelper run one at a time.
        val scheduledExecutorService = Executors.newScheduledThreadPool(1)
        val retryHelper = RetryHelper(scheduledExecutorService)

        val receiptVerifierPrefs = context.getSharedPreferences(RECEIPTS_VERIFIER_SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val verifier = ReceiptVerifier(
            receiptVerifierPrefs, receiptVerifierServer, settings.deviceId,
            deviceModel, settings.enabledServices, isDebug, null,
            customPlayerIdProvider, retryHelper
        )

        // This single instance goes to the consumer, both verifiers, the update handler and
        // GoogleBilling, so all of them read and write one record of owned products.
        val purchasedProductsManager = PurchasedProductsManager()
        val purchaseAcknowledger = PurchaseAcknowledger(retryHelper)
        val productsToConsume = settings.getConsumables()
        val purchaseConsumer = PurchaseConsumer(productsToConsume, billingAnalytics, purchasedProductsManager, retryHelper)
        val freeTrialHandler = FreeTrialHandler(billingPrefs)
        val verifierEventsSender = VerifierEventsSender(billingAnalytics)
        val subscriptionVerifier = SubscriptionVerifier(
            verifier,
            internalListener,
            verifierEventsSender,
            purchasedProductsManager,
            purchaseAcknowledger,
            freeTrialHandler
        )
        val purchaseVerifier = PurchaseVerifier(
            verifier,
            internalListener,
            verifierEventsSender,
            purchasedProductsManager,
            purchaseAcknowledger
        )

        val updatePurchaseHandler = UpdatePurchaseHandler(
            billingAnalytics,
            internalListener,
            subscriptionVerifier,
            purchaseVerifier,
            verifier,
            purchasedProductsManager,
            unfinishedPurchases
        )
        val purchaseUpdatedListener = PurchaseUpdatedListener(
            billingAnalytics,
            internalListener,
            updatePurchaseHandler
        )
        // Purchases that complete later as pending also arrive through purchaseUpdatedListener,
        // the same path as immediate ones.
        val billingClient: BillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchaseUpdatedListener).build()

        // Both objects were constructed before the client existed and need it set here before they
        // acknowledge or consume anything.
        purchaseAcknowledger.setBillingClient(billingClient)
        purchaseConsumer.billingClient = billingClient
        val response = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        // Any response other than OK, including an error, selects SkuDetailsManager.
        val productsManager: ProductsManager = if (response.responseCode == BillingClient.BillingResponseCode.OK) {
            ProductDetailsManager()
        } else {
            SkuDetailsManager()
        }

        // Analytics gets the same products manager that GoogleBilling uses, so both look up
        // product data through one source.
        billingAnalytics.productsManager = productsManager

        val products = settings.getProducts()

        val googleBilling = GoogleBilling(
            billingClient, products, billingAnalytics, internalListener,
            purchaseUpdatedListener,
            updatePurchaseHandler,
            verifier,
            purchasedProductsManager,
            retryHelper,
            isDebug,
            productsManager, purchaseConsumer, unfinishedPurchases,
            context
        )

        // The advertising id is fetched on a separate thread, so GoogleBilling receives it at some
        // point after this method has returned, not before.
        Thread {
            googleBilling.setAdId(AnalyticsInfoRetriever.getAdvertisingId(context))
        }.start()

        return googleBilling
    }
}
