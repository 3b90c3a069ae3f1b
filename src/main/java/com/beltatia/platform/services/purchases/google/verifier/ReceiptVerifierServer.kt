package com.beltatia.platform.services.purchases.google.verifier

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * HTTP client of the game backend's receipts verifier: POSTs a ReceiptVerificationRequest as JSON
 * to baseUrl + "/google/receipts/verify" and reads a ReceiptVerificationResponse from a 200 answer.
 * Any other status, or no answer, is an IOException.
 */
class ReceiptVerifierServer {
    private val client = OkHttpClient()
    private val gson = Gson()

    @Throws(IOException::class)
    fun verify(request: ReceiptVerificationRequest): ReceiptVerificationResponse {
        val httpRequest = Request.Builder()
            .url(baseUrl.trimEnd('/') + VERIFY_PATH)
            .post(gson.toJson(request).toRequestBody(JSON))
            .build()
        client.newCall(httpRequest).execute().use { response ->
            if (response.code != 200) throw IOException("Receipts verifier answered HTTP ${response.code}")
            return gson.fromJson(response.body?.string(), ReceiptVerificationResponse::class.java)
                ?: throw IOException("Receipts verifier sent an empty answer")
        }
    }

    fun cancelAll() {
        client.dispatcher.cancelAll()
    }

    companion object {
        /** Where the receipts verifier is; tests and the example point it at this machine. */
        @JvmStatic
        var baseUrl = "https://receipts-verifier.example"
        private const val VERIFY_PATH = "/google/receipts/verify"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}

data class ReceiptVerificationRequest(
    val deviceId: String,
    val deviceModel: String,
    val enabledServices: List<String>,
    val isDebug: Boolean,
    val adId: String?,
    val customPlayerId: String?,
    val payload: Map<String, String>?,
    val purchase: Receipt
) {
    data class Receipt(
        val sku: String,
        val token: String,
        val orderId: String,
        val packageName: String,
        val signature: String,
        val originalJson: String,
        val itemType: String,
        val purchaseTime: Long,
        val currencyCode: String,
        val gameProductId: String?
    )
}

/**
 * The verifier's verdict. code and message tell why a receipt is not valid.
 */
data class ReceiptVerificationResponse(
    val valid: Boolean,
    val code: Int,
    val message: String?,
    val receiptType: String?,
    val subscriptionExpireTime: Long,
    val isFreeTrial: Boolean,
    val account: String?,
    val isUpgraded: Boolean,
    val cancellationDateTime: Long
)
