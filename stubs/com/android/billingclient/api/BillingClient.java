// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing): the Play Store
// app is not here. It connects, loads every requested product id that Play would accept (lowercase
// letters, digits, '_' and '.', starting with a letter or digit) with a placeholder price, and keeps
// the device's owned purchases. It answers unpaid: no purchase is owned and every purchase flow ends
// USER_CANCELED. Only test code sets `paid` (or `pending`); then a flow ends with a new purchase that
// this client owns, acknowledges and consumes. Results come on the main thread, as from the library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Unlike Play Billing, ownership lives only in this process: one static map, shared by every
 * client and empty at each start, holds all purchases made through any of them.
 */
public class BillingClient {
    private static final Pattern PRODUCT_ID = Pattern.compile("[a-z0-9][a-z0-9_.]*");

    /** Set by test code only: purchase flows end paid (or pending) instead of cancelled. */
    static volatile boolean paid = false;
    static volatile boolean pending = false;
    /** The purchases this device's account owns, with their product type. */
    static final Map<Purchase, String> owned = Collections.synchronizedMap(new LinkedHashMap<>());
    private static int orderCount = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup succeeds on every call and ready never goes back to false, so
     * onBillingServiceDisconnected is never called; the library can fail setup or lose the
     * service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.PRODUCT_DETAILS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = details(product.productId, product.productType);
            if (details != null) list.add(details);
        }
        post(() -> l.onProductDetailsResponse(result(connectedCode()),
                new QueryProductDetailsResult(ready ? list : new ArrayList<>())));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skusList) {
            ProductDetails details = details(sku, params.skuType);
            if (details != null) list.add(new SkuDetails(details));
        }
        post(() -> l.onSkuDetailsResponse(result(connectedCode()), ready ? list : new ArrayList<>()));
    }

    /**
     * The activity is ignored and no purchase screen opens, where the library shows Play's
     * purchase flow over it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        String productId;
        String type;
        if (!params.productDetailsParamsList.isEmpty()) {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            productId = details.getProductId();
            type = details.getProductType();
        } else if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
            type = params.skuDetails.getType();
        } else {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (!paid) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        if (params.subscriptionUpdateParams != null) {
            // The old subscription leaves owned at once, whatever replacement mode was asked; in
            // the library a deferred replacement keeps it until the new one starts.
            Purchase old = find(params.subscriptionUpdateParams.oldPurchaseToken);
            if (old != null) owned.remove(old);
        }
        Purchase purchase = newPurchase(productId, type);
        owned.put(purchase, type);
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Map.Entry<Purchase, String> e : owned.entrySet()) {
                if (e.getValue().equals(params.productType)) list.add(e.getKey());
            }
        }
        post(() -> l.onQueryPurchasesResponse(result(connectedCode()), ready ? list : new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase purchase = find(params.purchaseToken);
        // The acknowledgement is stored even when the client is not ready, though the answer then
        // says SERVICE_DISCONNECTED; the library changes nothing without a connection.
        if (purchase != null) {
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                String type = owned.remove(purchase);
                owned.put(new Purchase(json.toString(), purchase.getSignature()), type);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : connectedCode();
        post(() -> l.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) owned.remove(purchase);
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : connectedCode();
        post(() -> l.onConsumeResponse(result(code), params.purchaseToken));
    }

    private int connectedCode() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static ProductDetails details(String productId, String type) {
        if (productId == null || !PRODUCT_ID.matcher(productId).matches()) return null;
        return new ProductDetails(productId, type, productId, "", "$0.99", 990_000L, "USD");
    }

    private Purchase newPurchase(String productId, String type) {
        int n;
        synchronized (BillingClient.class) {
            n = ++orderCount;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.0000-0000-0000-%05d", n))
                    .put("packageName", packageName)
                    .put("productIds", new org.json.JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", pending ? 4 : 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .put("autoRenewing", ProductType.SUBS.equals(type));
            // The signature is empty, so checking it against the app's Play public key fails,
            // unlike a purchase from Play.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase find(String token) {
        synchronized (owned) {
            for (Purchase p : owned.keySet()) {
                if (p.getPurchaseToken().equals(token)) return p;
            }
        }
        return null;
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Play Billing stand-in: code " + code);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing, and build works without it, while the library's build throws unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }
}
