package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.beltatia.platform.services.purchases.BillingListener;
import com.beltatia.platform.services.purchases.BillingManager;
import com.beltatia.platform.services.purchases.BillingManagerBuilder;
import com.beltatia.platform.services.purchases.BillingManagerSettings;
import com.beltatia.platform.services.purchases.ConsumeInfo;
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider;
import com.beltatia.platform.services.purchases.PayloadBuilder;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductType;
import com.beltatia.platform.services.purchases.PurchaseErrorResult;
import com.beltatia.platform.services.purchases.PurchaseInfo;
import com.beltatia.platform.services.purchases.ReceiptType;
import com.eldatec.libs.core.Logger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static bridge called from Unity. It holds one BillingManager for the process. An Init method
 * must run first, because the other methods use instance and handler without null checks.
 */
public class BillingWrapper {
    public static BillingManager instance;
    static UnityPlayerWrapper unityPlayerWrapper = new UnityPlayerWrapper();

    private static Map<String, String> customPayload;
    private static boolean debug;

    /**
     * Sets handler before building. This is the only place handler is assigned, so the posting
     * methods (Buy, Consume, Update) also need a prior Init.
     */
    private static BillingManagerBuilder CreateBuilder(Activity unityActivity, boolean isDebug) {
        debug = isDebug;
        // handler used to run the billing calls on the main thread
        handler = new Handler(Looper.getMainLooper());

        if (isDebug)
            com.eldatec.libs.core.Logger.setEnabled(true);

        BillingManagerSettings settings = new BillingManagerSettings(unityActivity, AnalyticsWrapper.instance,
                new UnityBillingListener());

        // The payload is read at each request rather than copied here, so SetCustomPayload also
        // affects purchases made after Init. It returns null if SetCustomPayload was never called.
        BillingManagerBuilder builder = new BillingManagerBuilder(settings).withPayloadBuilder(new PayloadBuilder() {
            @Override
            public Map<String, String> onPayloadRequested() {
                return customPayload;
            }
        });
        builder = builder.withDebug(isDebug);
        return builder;
    }

    /**
     * Returns false when a manager already exists. A second Init for any store is then ignored and
     * the first manager is kept.
     */
    private static boolean Validate() {
        if (instance != null) {
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }

        return true;
    }

    /**
     * Initializes the Google billing with the provided google play key, the in app products
     * and the validator whitelist
     * @param activity the activity using the library
     * @param googlePlayKey the public google play application key
     * @param listProducts the in app product ids array
     * @param googleWhiteList the validator whitelist entries
     * @param isDebug whether to activate the debug mode or not
     */
    public static void Init(Activity activity, String googlePlayKey, String[] listProducts, String[] googleWhiteList, boolean isDebug) {
        // Validate -----------------------------
        if (!Validate()) return;

        Logger.log(activity, "Initializing Google Billing");

        // Arrays.asList throws on a null array, so both arrays must be non-null here. The Xiaomi
        // path instead turns a null list into an empty one.
        instance = CreateBuilder(activity, isDebug)
                .withGoogle(googlePlayKey, Arrays.asList(googleWhiteList))
                .withProducts(Arrays.asList(listProducts)).build();
    }

    /**
     * Initializes the Amazon billing with the provided product ids
     * @param activity the activity using the library
     * @param listProducts the in app product ids array
     * @param amazonWhiteList unused
     * @param isDebug whether to activate the debug mode or not
     */
    public static void InitAmazon(Activity activity, String[] listProducts, String[] amazonWhiteList, boolean isDebug) {
        // Validate -----------------------------
        if (!Validate()) return;

        Logger.log(activity, "Initializing Amazon Billing");

        instance = CreateBuilder(activity, isDebug)
                .withAmazon()
                .withProducts(Arrays.asList(listProducts)).build();
    }

    /**
     * Initializes the Xiaomi billing
     * @param activity the activity using the library
     * @param xiaomiAppId the Xiaomi application id
     * @param xiaomiAppKey the Xiaomi application key
     * @param consumablesList the consumable products, each given as at least three fields separated by ';'
     * @param nonConsumablesList the non consumable products, in the same format as the consumables
     * @param isDebug whether to activate the debug mode or not
     */
    public static void InitWithXiaomi(Activity activity, String xiaomiAppId, String xiaomiAppKey, String[] consumablesList, String[] nonConsumablesList, boolean isDebug) {
        // Validate -----------------------------
        if (!Validate()) return;

        Logger.log(activity, "Initializing Xiaomi Billing");
        // Products are decoded before the builder runs. A malformed entry therefore throws while
        // instance is still null, leaving the wrapper uninitialized.
        ProductInfo[] consumables =  DecodeProductsArray(consumablesList);
        ProductInfo[] nonConsumables =  DecodeProductsArray(nonConsumablesList);

        instance = CreateBuilder(activity, isDebug)
                .withXiaomi(xiaomiAppId, xiaomiAppKey, Arrays.asList(consumables), Arrays.asList(nonConsumables)).build();
    }

    /**
     * Check if billing is available
     *
     * @return whether billing is available or not
     */
    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    public static boolean IsOnFreeTrial() {
        return instance.isOnFreeTrial();
    }

    /**
     * Set a map of custom parameters to be appended to each purchase request.
     * @param payload a map of the fields to be appended to every purchase request
     */
    public static void SetCustomPayload(Map<String, String> payload) {
        customPayload = payload;
    }

    /**
     * Assign a playerId to the current session
     * @param customPlayerId a playerId to assign to every purchase request
     */
    public static void SetCustomPlayerId(final String customPlayerId) {
        // The provider captures this id and replaces any provider set earlier. Later requests see
        // the new id.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider(){

            @Override
            public String onCustomPlayerIdRequested() {
                return customPlayerId;
            }});
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    /**
     * Request a in app product purchase
     * @param activity the activity using the library
     * @param productId the product id to request
     * @param gameLocation the location from which the purchase is requested (in your game)
     * @param customTrackingParams any additional tracking parameters.
     */
    public static void BuyProduct(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customTrackingParams) {
        // Returns at once and runs the purchase later on the main thread. The outcome arrives
        // through onPurchaseFinished, not as a return value.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        instance.requestPurchase(productId, activity, gameLocation, customTrackingParams);
                    }
                }
        );
    }

    /**
     * Request a subscription product, optionally replacing other subscriptions
     * @param activity the activity using the library
     * @param productId the product id to request
     * @param subscriptionIdsToReplace an array of subscription ids to replace, or null
     * @param gameLocation the location from which the purchase is requested (in your game)
     * @param customTrackingParams any additional tracking parameters.
     */
    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customTrackingParams, final String[] subscriptionIdsToReplace) {
        Log.d("Unity wrapper", "Calling buy subscription");
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        instance.requestSubscription(productId, activity, gameLocation, customTrackingParams, subscriptionIdsToReplace);
                    }
                }
        );
    }

    /**
     * Request a subscription product
     * @param activity the activity using the library
     * @param productId the product id for the subscription
     * @param gameLocation the location from which the purchase is requested (in your game)
     * @param customTrackingParams any additional tracking parameters.
     */
    public static void BuySubscription(final Activity activity, final String productId, final String gameLocation, final Map<String, String> customTrackingParams) {
        // null means no subscriptions are replaced.
        BuySubscription(activity, productId, gameLocation, customTrackingParams, null);
    }

    /**
     * Consume a purchased in-app product
     * @param productId the product id to consume
     */
    public static void Consume(final String productId) {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        instance.consumeProduct(productId);
                    }
                }
        );
    }

    /**
     * Get a product by its productId
     *
     * @param productId the productId to search
     * @return the builder string of the {@link ProductInfo} or null if not present
     */
    public static String GetProduct(String productId) {
        ProductInfo productInfo = instance.getProduct(productId);
        if (productInfo == null) return null;
        return productInfo.toBuilderString();
    }

    /**
     * Get all the products fetched
     *
     * @return the product strings separated by '|'
     */
    public static String GetProductsList() {
        StringBuilder result = new StringBuilder();
        // Products A and B give "A|B" (each as its builder string), and an empty list gives "".
        // Each entry is looked up again through GetProduct, so one no longer found appends "null".
        Iterator<ProductInfo> iterator = instance.getProductsList().iterator();
        while (iterator.hasNext()) {
            ProductInfo product = iterator.next();
            result.append(GetProduct(product.getSku()));
            if (iterator.hasNext()) result.append("|");
        }

        return result.toString();
    }

    /**
     * Get a purchase by its productId
     *
     * @param productId the productId to search
     * @return the wrapper string of the {@link PurchaseInfo} or null if not present
     */
    public static String GetPurchase(String productId) {
        PurchaseInfo purchase = instance.getPurchase(productId);
        if (purchase == null) return null;
        return toWrapperString(purchase);
    }

    /**
     * Get a new products list fetch from the billing service
     */
    public static void UpdateProducts() {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        instance.updateProductsList();
                    }
                }
        );
    }

    /**
     * Get new purchases list fetch from the billing service
     */
    public static void UpdatePurchases() {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        instance.updatePurchasesList();
                    }
                }
        );
    }
    /**
     * Resets the subscription expirations
     */
    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    /**
     * @return the country code from the billing manager
     */
    public static String GetCountryCode() {
        return instance.getCountryCode();
    }

    /**
     * Logs on the Mi Center
     */
    public static void logOnMiCenter() {
        instance.logOnMiCenter();
    }

    private static Handler handler;

    /**
     * Fields are split on ';' and must number at least three; any beyond the third are ignored.
     * "a;b;c;d" uses a, b and c, while "a;b" throws. Every product gets price 0 and type IN_APP,
     * even when it comes from the non-consumable list.
     */
    private static ProductInfo DecodeProductString(String productStr) {
        String[] data = productStr.split(";");
        if (data.length < 3) throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        return new ProductInfo(data[1], data[2], 0, data[0], "", ProductType.IN_APP);
    }

    private static ProductInfo[] DecodeProductsArray(String[] productsStr) {
        // A null list becomes an empty array, so Xiaomi can start with no consumables or no
        // non-consumables.
        if (productsStr == null) return new ProductInfo[0];
        ProductInfo[] products = new ProductInfo[productsStr.length];
        for (int i = 0 ; i < productsStr.length; i++)
            products[i] = DecodeProductString(productsStr[i]);
        return products;
    }

    /**
     * Forwards billing callbacks to Unity as single strings. Multi-field messages are
     * ';'-separated, and booleans arrive as "true" or "false".
     */
    static class UnityBillingListener implements BillingListener {
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        @Override
        public void onBillingStarted(final boolean isAvailable) {
            Logger.log(this, "onBillingStarted; success=%b", isAvailable);
            unityPlayerWrapper.sendUnityEvent(
                "onBillingStarted",
                    Boolean.toString(isAvailable));
        }

        @Override
        public void onProductsUpdateFinished(final boolean result) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", result);
            unityPlayerWrapper.sendUnityEvent(
                    "onProductsUpdateFinished",
                            Boolean.toString(result));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean status) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", status);
            unityPlayerWrapper.sendUnityEvent(
                "onPurchasesUpdateFinished",
                    Boolean.toString(status));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
            StringBuilder msg = new StringBuilder();
            // Message layout is "sku;orderId;token;isSubscription;expireTime;errorCode;RESULT",
            // where RESULT is the enum constant name. This requires purchaseInfo and result to be
            // non-null.
            msg.append(toWrapperString(purchaseInfo))
                    .append(';').append(result.name());
            unityPlayerWrapper.sendUnityEvent(
                "onPurchaseFinished",
                    msg.toString());
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean isSuccess) {
            Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b", consumeInfo.getProductId(), consumeInfo.getOrderId(), isSuccess);
            final String productId = consumeInfo.getProductId();
            final String orderId = consumeInfo.getOrderId();
            final StringBuilder msg = new StringBuilder();
            // Message layout is "productId;orderId;true" or "productId;orderId;false".
            msg.append(productId)
                    .append(';')
                    .append(orderId)
                    .append(';')
                    .append(isSuccess);
            unityPlayerWrapper.sendUnityEvent(
                "onConsumeFinished",
                    msg.toString());
        }

        @Override
        public void onCancelProduct(final String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);
            unityPlayerWrapper.sendUnityEvent(
                    "onCancelProduct",
                    productId);
        }

        @Override
        public void onRefundProduct(final String productId){
            Logger.log(this, "onRefundProduct; productId=%s", productId);
            unityPlayerWrapper.sendUnityEvent(
                    "onRefundProduct",
                    productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            unityPlayerWrapper.sendUnityEvent(
                    "onSubscriptionExpirationUpdated",
                    toWrapperString(purchaseInfo));

        }

        @Override
        public void onException(Exception e) {
            // Exceptions are only logged and never reach Unity.
            Logger.warn(this, "onException", e);
        }

        // The main billing's outcomes, told in this listener's own messages.
        @Override
        public void onPurchaseSuccess(String sku, String orderId) {
            PurchaseInfo purchase = instance != null ? instance.getPurchase(sku) : null;
            onPurchaseFinished(purchase != null ? purchase : new PurchaseInfo(sku, orderId), PurchaseResult.SUCCESS);
        }

        @Override
        public void onPaymentOk(String sku, String orderId) {
            Logger.log(this, "onPaymentOk; sku=%s", sku);
        }

        @Override
        public void onPurchaseError(PurchaseErrorResult error) {
            PurchaseInfo purchase = new PurchaseInfo(error.getSku(), "", "", false, 0L, false, ReceiptType.PRODUCTION,
                    null, error.getType().getErrorCode());
            onPurchaseFinished(purchase, PurchaseResult.valueOf(error.getType().name()));
        }

        @Override
        public void onPurchasesRestoreFinished(boolean succeed, List<PurchaseInfo> purchases) {
            onPurchasesUpdateFinished(succeed);
        }

        @Override
        public void onProductsUpdateFinished(List<String> productsThatFailedToUpdate) {
            onProductsUpdateFinished(true);
        }

        @Override
        public void onProductsUpdateFailed(String errorReason) {
            onProductsUpdateFinished(false);
        }

        @Override
        public void onPurchasesDisabled(String errorReason) {
            Logger.log(this, "onPurchasesDisabled; errorReason=%s", errorReason);
        }
    }

    /**
     * Six ';'-separated fields in a fixed order. A ';' inside any field would shift every later
     * field for the receiver.
     */
    private static String toWrapperString(PurchaseInfo purchase) {
        return purchase.getSku() + ";" + purchase.getOrderId() + ";" + purchase.getToken()  + ";" + purchase.isSubscription() + ";" + purchase.getSubscriptionExpireTime() + ";" + purchase.getErrorCode();
    }
}
