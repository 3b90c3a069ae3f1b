/*
 * Builds an IStore for the store type in the settings and wires up every collaborator it needs. On
 * the Google path, one preferences file, one Gson, one RetryHelper, analytics, telemetry and the
 * local payload manager are each created once. The same instances are then passed to the verifier,
 * consumer, acknowledger, handler, update listener and store, so these objects share that state.
 * The BillingClient is built near the end because it needs the update listener. It is then handed
 * back to the acknowledger, and its feature check picks the products retriever. The Flexion path
 * builds only analytics, a products manager and a channel retriever around FlexionStore.
 */
package com.beltatia.platform.services.purchases

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.eldatec.libs.core.DeviceInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.flexion.FlexionChannelRetriever
import com.beltatia.platform.services.purchases.flexion.FlexionProductsManager
import com.beltatia.platform.services.purchases.flexion.FlexionStore
import com.beltatia.platform.services.purchases.google.GoogleStore
import com.beltatia.platform.services.purchases.google.InternalGooglePurchasesListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.PurchasesHandler
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumerServer
import com.beltatia.platform.services.purchases.google.products.GoogleProductsManager
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.products.SkuDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

import java.util.concurrent.Executors

object PurchasesManagerFactory {
    /**
     * This preferences file is shared by the payload manager, analytics, telemetry and the
     * unfinished transactions manager. Renaming it would leave values already stored under the old
     * name unread.
     */
    private const val SHARED_PREFS_KEY = "com.topfreegames.billing"
    /**
     * The receipt verifier keeps its own preferences file, apart from the one shared by the other
     * components.
     */
    private const val RECEIPTS_VERIFIER_SHARED_PREFS_KEY = "gbrvpp"

    @JvmStatic
    fun createStoreManager(settings: PurchasesStoreSettings): IStore {
        // The when is used as the return value and has no else branch. Adding a store type
        // therefore stops compilation until a branch is added here.
        return when (settings.type) {
            PurchasesStoreType.GOOGLE -> createGoogleManager(settings)
            PurchasesStoreType.FLEXION -> createFlexionManager(settings)
        }
    }

    private fun createGoogleManager(settings: PurchasesStoreSettings): IStore {
        val purchasesListener = settings.purchasesListener
        val context = settings.context
        val gson = Gson()
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val localPayloadManager = LocalPayloadManager(sharedPreferences, settings.payloadBuilder, gson)

        // Purchases Analytics
        val analyticsManager = settings.analyticsManager
        val purchasesAnalytics = PurchasesAnalytics(sharedPreferences, analyticsManager, gson)

        // Network Request Helper
        val scheduledExecutorService = Executors.newScheduledThreadPool(1)
        // The pool has one core thread, so tasks scheduled through this RetryHelper run one at a
        // time. The helper is shared by the verifier, acknowledger, consumer and store.
        val retryHelper = RetryHelper(scheduledExecutorService)

        // Purchases Telemetry
        val purchasesTelemetry = PurchasesTelemetry(sharedPreferences, gson)

        // Google Play Services: listen to purchase updates
        val internalGooglePurchasesListener =
            InternalGooglePurchasesListener(purchasesListener, purchasesAnalytics, purchasesTelemetry)

        // Backend Support: purchase verifier and consumer
        val unfinishedTransactionsManager = UnfinishedTransactionsManager(sharedPreferences)
        val verifiedPurchaseService = ReceiptVerifierServer()
        // as? yields null when the property is absent or of another type, so the verifier receives
        // null instead of a cast exception.
        val purchasesPlayerIdProvider = settings.getProperty("customPlayerIdProvider") as? CustomPlayerIdProvider
        val deviceModel = DeviceInfoRetriever.getDeviceModel()
        // Besides its own preferences file, the verifier gets the same localPayloadManager that
        // the update listener and store use.
        val verifiedPurchaseManager = ReceiptVerifier(
            context.getSharedPreferences(RECEIPTS_VERIFIER_SHARED_PREFS_KEY, Context.MODE_PRIVATE),
            verifiedPurchaseService,
            settings.deviceId,
            deviceModel,
            settings.enabledServices,
            AnalyticsInfoRetriever.getLegacyAdvertisingId(),
            purchasesPlayerIdProvider,
            retryHelper,
            purchasesTelemetry,
            localPayloadManager)
        // This single instance goes to the consumer, verifier, handler, update listener and store,
        // so all of them read and write the same records.
        val unacknowledgedVerifiedPurchasesManager = PurchasedProductsManager()
        // The acknowledger is created without a BillingClient because the client can only be built
        // after the listener chain. setBillingClient must run before the acknowledger is used.
        val purchaseAcknowledger = PurchaseAcknowledger(retryHelper)
        val purchaseConsumerService = PurchaseConsumerServer()
        val purchaseConsumableItems = settings.consumables
        val purchaseConsumer = PurchaseConsumer(
            purchaseConsumableItems,
            purchasesAnalytics,
            purchaseConsumerService,
            unacknowledgedVerifiedPurchasesManager,
            retryHelper
        )

        // Verification Process Event Sender
        val verifierEventsSender = VerifierEventsSender(purchasesAnalytics)

        // Purchase Verifier Process coordinator
        val purchaseVerifier = PurchaseVerifier(
            verifiedPurchaseManager,
            internalGooglePurchasesListener,
            verifierEventsSender,
            unacknowledgedVerifiedPurchasesManager,
            purchaseAcknowledger
        )

        // Purchases Handler
        val purchasesHandler = PurchasesHandler(
            purchasesAnalytics,
            internalGooglePurchasesListener,
            purchaseVerifier,
            verifiedPurchaseManager,
            unacknowledgedVerifiedPurchasesManager,
            unfinishedTransactionsManager
        )
        // This listener is registered on the BillingClient, so purchase updates from Google Play
        // arrive here and are passed on to purchasesHandler.
        val purchaseUpdatedListener = PurchaseUpdatedListener(
            purchasesAnalytics,
            internalGooglePurchasesListener,
            purchasesHandler,
            unacknowledgedVerifiedPurchasesManager,
            localPayloadManager)

        // BillingClient and products manager initialisation
        val billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchaseUpdatedListener)
            .build()

        // Wiring
        purchaseAcknowledger.setBillingClient(billingClient)
        // with makes the returned BillingResult the receiver, so responseCode below is read from
        // it. OK selects ProductDetailsManager; any other code falls back to SkuDetailsManager.
        with(billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)) {
            val productsRetriever: GoogleProductsManager = when (responseCode) {
                BillingClient.BillingResponseCode.OK -> ProductDetailsManager()
                else -> SkuDetailsManager()
            }
            // Analytics receives the same retriever the store uses, so both work through one
            // products manager.
            purchasesAnalytics.setProductsRetriever(productsRetriever)

            // This return is inside the with block but still returns from createGoogleManager,
            // which makes the store the function's result.
            return GoogleStore(
                billingClient,
                settings.products,
                purchasesAnalytics,
                internalGooglePurchasesListener,
                purchaseUpdatedListener,
                purchasesHandler,
                verifiedPurchaseManager,
                unacknowledgedVerifiedPurchasesManager,
                retryHelper,
                productsRetriever,
                purchaseConsumer,
                unfinishedTransactionsManager,
                settings.payloadBuilder,
                purchasesTelemetry,
                localPayloadManager
            )
        }
    }

    private fun createFlexionManager(settings: PurchasesStoreSettings): IStore {
        // Purchases Listener
        val purchasesListener = settings.purchasesListener
        // Purchases Analytics
        val sharedPreferences = settings.context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        // This path creates its own Gson and preferences handle; none of the Google path's
        // instances are reused.
        val gson = Gson()
        val purchasesAnalytics = PurchasesAnalytics(
            sharedPreferences,
            settings.analyticsManager,
            gson
        )

        // Flexion-specific classes
        val productsRetriever = FlexionProductsManager()
        // As on the Google path, analytics must get the same products retriever that is passed to
        // the store.
        purchasesAnalytics.setProductsRetriever(productsRetriever)
        return FlexionStore(
            settings.context,
            purchasesAnalytics,
            purchasesListener,
            productsRetriever,
            FlexionChannelRetriever(),
            settings.products
        )
    }
}
