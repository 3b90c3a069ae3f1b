/*
 * Process-wide SharedPreferences store of subscription expiries and last verification times, keyed
 * by a prefix plus the sku. Init creates or replaces the single instance, getInstance returns it
 * and destroy clears it, so getInstance throws before Init and after destroy.
 */
package com.beltatia.platform.services.purchases.google

import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.core.Logger

/**
 * Keeps, per subscription sku, the expiry time the receipts verifier last gave and when it was
 * last verified, across restarts. One instance per process, made by Init.
 */
class SubscriptionCache private constructor(
    private val prefs: SharedPreferences,
    private val debug: Boolean
) {

    fun resetSubscriptionExpirations() {
        val editor = prefs.edit()
        // Removes only expiration keys; verification timestamps stay. The keys are listed first,
        // then removed through one editor that is applied once.
        prefs.all.keys.filter { it.startsWith(EXPIRATION_PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
        if (debug) Logger.log(this, "Subscription expirations reset")
    }

    /**
     * Returns 0 when nothing is cached for the sku.
     */
    fun getCachedSubscriptionExpirationTime(sku: String): Long = prefs.getLong(EXPIRATION_PREFIX + sku, 0L)

    fun cacheSubscriptionExpirationTime(sku: String, time: Long) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putLong(EXPIRATION_PREFIX + sku, time).apply()
        if (debug) Logger.log(this, "Subscription $sku expires at $time")
    }

    fun updateLastSubscriptionVerificationTimestamp(sku: String) {
        prefs.edit().putLong(VERIFICATION_PREFIX + sku, System.currentTimeMillis()).apply()
    }

    companion object {
        private const val PREFS_NAME = "com.topfreegames.billing.subscriptions"
        private const val EXPIRATION_PREFIX = "expiration:"
        private const val VERIFICATION_PREFIX = "verification:"

        @Volatile
        private var instance: SubscriptionCache? = null

        @JvmStatic
        fun Init(context: Context, debug: Boolean) {
            // Calling Init again replaces the instance, dropping the old instance's debug setting.
            instance = SubscriptionCache(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), debug)
        }

        @JvmStatic
        fun getInstance(): SubscriptionCache =
            instance ?: throw IllegalStateException("SubscriptionCache.Init must be called first")

        @JvmStatic
        fun destroy() {
            instance = null
        }
    }
}
