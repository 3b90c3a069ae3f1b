/*
 * Exposes static entry points that let Unity drive a single shared BillingManager. init builds
 * that manager once through BillingBuilderFactory, and later calls only refresh its product lists.
 * Every method that reads instance does nothing while it is null. Purchase, subscription and
 * restore requests are posted to the main looper, while the other calls run on the caller's
 * thread.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingManager
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.ProductInfo

object BillingWrapper {
    /**
     * Stays null until init runs, and the other methods read it through safe calls, so any call
     * made before init is dropped without notice.
     */
    internal var instance: BillingManager? = null
    /**
     * Bound to the main looper, so posted purchase work runs on the main thread whatever thread
     * Unity calls from.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    @Suppress("unused")
    @JvmStatic
    fun init(activity: Activity, products: Array<String>, consumables: Array<String>,
             enabledServices: Array<String>, debug: Boolean, deviceId: String) {
        val productsList: List<String> = listOf(*products)
        val consumablesList: List<String> = listOf(*consumables)
        val enabledServicesList: List<String> = listOf(*enabledServices)


        // A repeated init keeps the existing manager and applies only the three lists. The
        // activity, debug flag and deviceId passed in the later call are ignored.
        if (instance != null) {
            Logger.warn(BillingWrapper::class.java, "Already initialized, instance will be updated")
            instance!!.updateInstance(productsList, consumablesList, enabledServicesList)
            return
        }

        Logger.log(activity, "Initializing Google Billing")


        instance = BillingBuilderFactory.createBuilder(activity, debug, deviceId)
                .withGoogle()
                .withProducts(productsList)
                .withConsumables(consumablesList)
                .withEnabledServices(enabledServicesList)
                .build()
    }

    @Suppress("unused")
    @JvmStatic
    fun setCustomPayload(customPayload: Map<String, String>) {
        // The payload goes to the factory rather than to instance, so this call does not depend on
        // init having run.
        BillingBuilderFactory.setCustomPayload(customPayload)
    }

    @Suppress("unused")
    @JvmStatic
    fun setCustomPlayerId(customPlayerId: String?) {
        // The provider captures the given id, which may be null, and returns it on every request.
        // Before init, nothing is registered.
        instance?.apply {
            setCustomPlayerIdProvider(object : CustomPlayerIdProvider {
                override fun onCustomPlayerIdRequested(): String? {
                    return customPlayerId
                }
            })
        }
    }

    @Suppress("unused")
    @JvmStatic
    fun buyProduct(activity: Activity, sku: String, gameLocation: String) {
        handler.post { instance?.requestPurchase(sku, activity, gameLocation) }
    }

    @Suppress("unused")
    @JvmStatic
    fun buySubscription(
        activity: Activity, sku: String,
        gameLocation: String, idToReplace: String?
    ) {
        Log.d("Unity wrapper", "Calling buy subscription")
        handler.post { instance?.requestSubscription(sku, activity, gameLocation, idToReplace) }
    }

    @Suppress("unused")
    @JvmStatic
    fun getProductsList(): String {
        val productsString = StringBuilder()
        // Products are joined with "|" and no trailing separator, for example A|B|C. With no
        // instance or no products, the result is an empty string.
        instance?.getProductsList()?.let {
            val iterator: Iterator<ProductInfo> = it.iterator()
            while (iterator.hasNext()) {
                val product: ProductInfo = iterator.next()
                productsString.append(product.toBuilderString())
                if (iterator.hasNext()) {
                    productsString.append("|")
                }
            }
        }

        return productsString.toString()
    }

    @Suppress("unused")
    @JvmStatic
    fun requestProducts() {
        instance?.requestProducts()
    }

    @Suppress("unused")
    @JvmStatic
    fun restorePurchases() {
        handler.post { instance?.restorePurchases() }
    }

    @Suppress("unused")
    @JvmStatic
    fun resetSubscriptionExpirations() {
        instance?.resetSubscriptionExpirations()
    }

    @Suppress("unused")
    @JvmStatic
    fun finishTransaction(sku: String, isRestore: Boolean) {
        instance?.finishTransaction(sku, isRestore)
    }
}
