/*
 * Stores each subscription's free-trial end time in SharedPreferences under a prefixed sku key,
 * and answers whether any stored trial is still running.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences
import com.beltatia.platform.services.purchases.PurchaseInfo

/**
 * Remembers, per subscription sku, until when a verified free trial runs.
 */
class FreeTrialHandler(private val prefs: SharedPreferences) {

    fun saveFreeTrial(purchaseInfo: PurchaseInfo) {
        val key = PREFIX + purchaseInfo.sku
        if (purchaseInfo.isFreeTrial) {
            prefs.edit().putLong(key, purchaseInfo.subscriptionExpireTime).apply()
        } else {
            // A non-trial verification of the same sku clears its entry.
            prefs.edit().remove(key).apply()
        }
    }

    fun isOnFreeTrial(): Boolean {
        val now = System.currentTimeMillis()
        // Only prefixed Long entries count, and one entry ending after now is enough.
        return prefs.all.any { (key, value) -> key.startsWith(PREFIX) && value is Long && value > now }
    }

    private companion object {
        const val PREFIX = "freeTrial:"
    }
}
