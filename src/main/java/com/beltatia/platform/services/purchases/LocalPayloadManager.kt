/*
 * Persists custom purchase payloads in SharedPreferences as JSON maps, each under the prefix plus
 * either an order id or a sku. savePayloadBySku stores the builder's current payload under the
 * sku. savePayloadByTransactionId then writes a merged copy under the order id. getPayload prefers
 * the order-id entry over the sku entry. deletePayload clears whichever of the two keys it is
 * given.
 */
package com.beltatia.platform.services.purchases

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class LocalPayloadManager(
    private val sharedPreferences: SharedPreferences,
    private val payloadBuilder: PayloadBuilder,
    private val gson: Gson
) {
    fun savePayloadByTransactionId(orderId: String?, sku: String?) {
        if (orderId.isNullOrEmpty()) return
        val key = "$SHARED_CUSTOM_PAYLOAD_PREFIX:$orderId"
        // An existing order-id entry is never overwritten, so the first save for a transaction
        // wins.
        if (sharedPreferences.contains(key)) return
        // Passing a null order id makes the merge start from the sku entry. Example: sku entry
        // {a:1} and builder {a:2,b:3} give {a:2,b:3}, which is stored. An empty merge stores
        // nothing.
        val payload = getMergedPayload(null, sku)
        if (payload.isEmpty()) return
        val json = gson.toJson(payload)
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun savePayloadBySku(sku: String?) {
        if (sku.isNullOrEmpty()) return
        val key = "$SHARED_CUSTOM_PAYLOAD_PREFIX:$sku"
        // Unlike the order-id save, this replaces any existing sku entry on every call. Nothing is
        // written when the builder returns null.
        val payload = payloadBuilder.onPayloadRequested() ?: return
        val json = gson.toJson(payload)
        sharedPreferences.edit().putString(key, json).apply()
    }

    fun getPayload(orderId: String?, sku: String?): String? {
        if (!orderId.isNullOrEmpty()) {
            val byOrderId = sharedPreferences.getString("$SHARED_CUSTOM_PAYLOAD_PREFIX:$orderId", null)
            if (byOrderId != null) return byOrderId
        }
        if (!sku.isNullOrEmpty()) {
            val bySku = sharedPreferences.getString("$SHARED_CUSTOM_PAYLOAD_PREFIX:$sku", null)
            if (bySku != null) return bySku
        }
        return null
    }

    fun deletePayload(orderId: String?, sku: String?) {
        if (!orderId.isNullOrEmpty()) {
            sharedPreferences.edit().remove("$SHARED_CUSTOM_PAYLOAD_PREFIX:$orderId").apply()
        }
        if (!sku.isNullOrEmpty()) {
            sharedPreferences.edit().remove("$SHARED_CUSTOM_PAYLOAD_PREFIX:$sku").apply()
        }
    }

    // Stored payload (if readable) overlaid with the builder's current payload
    fun getMergedPayload(orderId: String?, sku: String?): Map<String, String> {
        val type: Type = object : TypeToken<Map<String, String>>() {}.type
        // Both a missing entry and unparsable JSON (any exception) give an empty map, so the
        // builder's payload is still returned.
        val mergedPayload: MutableMap<String, String> = try {
            val payloadJson = getPayload(orderId, sku)
            payloadJson?.let {
                gson.fromJson<Map<String, String>>(it, type)
            }?.toMutableMap() ?: mutableMapOf()
        } catch (e: Exception) {
            mutableMapOf()
        }

        // putAll runs after the stored map is loaded, so on a shared key the builder's value
        // replaces the stored one.
        payloadBuilder.onPayloadRequested()?.let {
            mergedPayload.putAll(it)
        }

        return mergedPayload
    }

    companion object {
        const val SHARED_CUSTOM_PAYLOAD_PREFIX = "PURCHASES_CUSTOM_PAYLOAD"
    }
}
