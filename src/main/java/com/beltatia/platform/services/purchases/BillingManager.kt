/*
 * Wraps one IBilling backend and forwards purchase, subscription, restore, product and transaction
 * calls to it, keeping a paying-user flag in its own preferences file and reading free-trial state
 * from the billing preferences that BillingManagerFactory also writes. Each construction stores
 * the new object as the process-wide instance that getInstance returns, so getInstance throws
 * until a manager has been built and afterwards returns the newest one. The Google-only setters
 * check the backend's runtime type and throw for any other backend. The older wrapper's overloads
 * reduce their arguments and call the newer methods, so both APIs share one path.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import android.content.Context
import com.eldatec.libs.core.DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.GoogleBilling

class BillingManager(context: Context, private val billing: IBilling, internal val type: BillingManagerType = BillingManagerType.NONE) {
    private val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Opens the same preferences file that BillingManagerFactory hands to its own
     * FreeTrialHandler, so both handlers read one stored trial state; the handler is created on
     * the first isOnFreeTrial call.
     */
    private val freeTrialHandler: FreeTrialHandler by lazy { FreeTrialHandler(context.getSharedPreferences(BillingManagerFactory.SHARED_PREFS_KEY, Context.MODE_PRIVATE)) }

    init {
        // BillingManagerBuilder.build runs this on every call, so a second build replaces the
        // instance that earlier getInstance callers saw.
        INSTANCE = this
    }

    /**
     * Purchase a specific SKU
     *
     * @param sku
     * The product SKU to be purchased
     */
    fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        billing.requestPurchase(sku, activity, gameLocation)
    }

    fun requestSubscription(sku: String, activity: Activity, gameLocation: String, idToReplace: String? = null) {
        billing.requestSubscription(sku, activity, gameLocation, idToReplace)
    }

    fun resetSubscriptionExpirations() {
        Logger.log(this, "Calling reset subscription NOT NULL")
        billing.resetSubscriptionExpirations()
    }

    fun restorePurchases() {
        billing.restorePurchases()
    }

    fun getProductsList(): List<ProductInfo> {
        return billing.getProductsList()
    }

    fun getPurchases(): List<PurchaseInfo> {
        return billing.getPurchases()
    }

    /**
     * A failure in backend teardown is logged and swallowed, so the caller's own destroy sequence
     * still runs.
     */
    fun onDestroy() {
        try {
            billing.onDestroy()
        } catch (e: Exception) {
            Logger.log(this, e.message, e)
        }
    }

    fun updateInstance(productsList : List<String>,consumablesList : List<String>, enabledServicesList: List<String>){
        billing.updateInstance(productsList, consumablesList, enabledServicesList)

    }

    fun requestProducts(){
        billing.requestProducts()
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        // The smart cast to GoogleBilling holds because billing is a private val and cannot change
        // between the check and the call.
        if(billing is GoogleBilling) {
            billing.setPayloadBuilder(builder)
        } else {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        if(billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(provider)
        } else {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
    }

    fun finishTransaction(sku: String, isRestore: Boolean) {
        billing.finishTransaction(sku, isRestore)
    }

    // The older wrapper's calls, on the same backend.
    fun checkIfBillingIsAvailable(): Boolean = (billing as? GoogleBilling)?.billingClient?.isReady == true

    /**
     * Returns false until setPayingUser has run once; apply writes the value to disk in the
     * background, but the new value is readable at once.
     */
    fun isPayingUser(): Boolean = sharedPrefs.getBoolean(PREF_PAYING_USER, false)

    fun setPayingUser(payingUser: Boolean) {
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply()
    }

    fun isOnFreeTrial(): Boolean = freeTrialHandler.isOnFreeTrial()

    /**
     * customTrackingParams have no place in this billing; they are dropped.
     */
    fun requestPurchase(sku: String, activity: Activity, gameLocation: String, customTrackingParams: Map<String, String>?) {
        requestPurchase(sku, activity, gameLocation)
    }

    /**
     * One subscription can be replaced: the first of idsToReplace (skus).
     */
    fun requestSubscription(
        sku: String, activity: Activity, gameLocation: String,
        customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?
    ) {
        // For idsToReplace ["a", "b"] only "a" is replaced; a null or empty array passes null, so
        // nothing is replaced.
        requestSubscription(sku, activity, gameLocation, idsToReplace?.firstOrNull())
    }

    /**
     * Does nothing silently on a non-Google backend, unlike the Google-only setters above.
     */
    fun consumeProduct(sku: String) {
        (billing as? GoogleBilling)?.consumeProduct(sku)
    }

    fun getProduct(sku: String): ProductInfo? = getProductsList().firstOrNull { it.sku == sku }

    /**
     * Takes the last match in list order, while getProduct takes the first; with two "gems"
     * purchases, the later entry is returned.
     */
    fun getPurchase(sku: String): PurchaseInfo? = getPurchases().lastOrNull { it.sku == sku }

    fun updateProductsList() {
        requestProducts()
    }

    /**
     * Asks Play for the owned purchases again and verifies them; the listener hears when done.
     */
    fun updatePurchasesList() {
        restorePurchases()
    }

    fun getCountryCode(): String = DeviceInfoRetriever.getRegionCode()

    fun logOnMiCenter() {
        Logger.log(this, "No Xiaomi store in this build; nothing to log on to")
    }

    companion object {
        private var INSTANCE: BillingManager? = null

        /**
         * Throws until some BillingManager has been constructed, normally through
         * BillingManagerBuilder.build.
         */
        fun getInstance() =
            INSTANCE
                ?: throw IllegalStateException(
                    "You must init the support manager module before calling this method. Start by calling BillingManager.init(context)."
                )

        /**
         * This names a preferences file separate from BillingManagerFactory.SHARED_PREFS_KEY, so
         * the paying-user flag lives apart from the billing state.
         */
        const val PREFS_NAME = "bm"
        const val PREF_PAYING_USER = "pu"

    }

}
