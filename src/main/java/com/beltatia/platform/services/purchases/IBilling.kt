/*
 * The store backend contract that BillingManager delegates to, one method per forwarded call;
 * BillingManagerFactory returns a GoogleBilling as this type.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity

interface IBilling {



    fun requestPurchase(sku: String, activity: Activity, gameLocation: String)
    fun requestSubscription(sku: String, activity: Activity, gameLocation: String, idToReplace: String?)
    fun resetSubscriptionExpirations()
    fun restorePurchases()
    fun getProductsList(): List<ProductInfo>
    fun onDestroy()
    fun getPurchases(): List<PurchaseInfo>
    fun updateInstance(productsList : List<String>,consumablesList : List<String>, enabledServicesList: List<String>)
    fun requestProducts()
    fun finishTransaction(sku: String, isRestore: Boolean)

}
