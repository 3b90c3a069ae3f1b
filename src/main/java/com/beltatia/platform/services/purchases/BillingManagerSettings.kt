/*
 * Holds what BillingManagerBuilder gathers and BillingManagerFactory reads: the context,
 * analytics, listener, device id, flags, and an untyped property map keyed by the companion's
 * constants. The typed getters cast map entries back; products and consumables fall back to an
 * empty list when absent.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

class BillingManagerSettings @JvmOverloads constructor(val context: Context,
                             val analyticsManager: IAnalyticsManager,
                             var billingListener: BillingListener,
                             val deviceId: String = "") {
    internal var enabledServices: List<String> = listOf()
    var isDebug: Boolean = false

    private val properties = HashMap<String, Any>()

    internal var type: BillingManagerType = BillingManagerType.NONE
    /**
     * Created once, at construction, from analyticsManager; the factory later gives it a products
     * manager.
     */
    internal var billingAnalytics: BillingAnalytics = BillingAnalytics(analyticsManager)


    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }

    fun getProperty(key: String): Any? {
        return properties[key]
    }

    fun getPublicKey(): String? {
        // Returns null when no key was put; a non-String value under PUBLIC_KEY makes this cast
        // throw.
        return properties[PUBLIC_KEY] as String?
    }

    fun getProducts(): List<String> {
        // A missing entry, or one that is not a List, gives an empty list rather than null.
        return properties[PRODUCTS_KEY] as? List<String> ?: listOf()
    }

    fun getConsumables(): List<String> {
        return properties[CONSUMABLES_KEY] as? List<String> ?: listOf()
    }



    companion object {
        const val PRODUCTS_KEY = "productsKey"
        const val CONSUMABLES_KEY = "consumablesKey"
        const val PUBLIC_KEY = "publicKey"
        const val RECEIPT_VERIFIER = "receiptVerifier"
        const val CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider"
    }
}
