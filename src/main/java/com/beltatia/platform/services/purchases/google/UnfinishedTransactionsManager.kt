/*
 * Persists a set of skus: each change reads the current set, adds or drops one sku, and writes a
 * new set.
 */
package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences

/**
 * Skus paid for whose transaction the game has not finished yet, kept across restarts.
 */
class UnfinishedTransactionsManager(private val prefs: SharedPreferences) {

    @Synchronized
    fun saveUnfinishedTransaction(sku: String) {
        // Saving a sku that is already present, or removing one that is absent, changes nothing.
        prefs.edit().putStringSet(KEY, getUnfinishedTransactions().toSet() + sku).apply()
    }

    @Synchronized
    fun removeUnfinishedTransaction(sku: String) {
        prefs.edit().putStringSet(KEY, getUnfinishedTransactions().toSet() - sku).apply()
    }

    fun getUnfinishedTransactions(): Collection<String> = prefs.getStringSet(KEY, null)?.toSet() ?: emptySet()

    private companion object {
        const val KEY = "unfinishedTransactions"
    }
}
