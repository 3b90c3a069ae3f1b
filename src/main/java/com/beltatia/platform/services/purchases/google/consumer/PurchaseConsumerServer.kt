/*
 * Sends a consume request for one Google purchase to the backend and maps the outcome to a
 * PurchaseConsumerResult. It needs the player-id and tenant-id platform headers and builds the
 * body from the tenant id, SKU and token. It then sorts HTTP status codes into result codes.
 * Exceptions are caught and become KEEP_TRYING, so this method does not throw.
 */
package com.beltatia.platform.services.purchases.google.consumer

import com.eldatec.libs.core.Logger
import com.beltatia.platform.core.PlatformNetworking
import com.beltatia.platform.services.purchases.google.GooglePurchase

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

internal class PurchaseConsumerServer(
    private val purchaseConsumerService: PurchaseConsumerService = ServiceFactory.purchaseConsumerService
) {
    suspend fun consumePurchase(purchase: GooglePurchase): PurchaseConsumerResult {
        try {
            // Missing headers count as transient: the result is KEEP_TRYING with code 400, so the
            // consumer retries rather than giving up.
            if (!PlatformNetworking.getPlatformHeaders()
                    .containsKey("Wildlife-Platform-Player-Id") ||
                !PlatformNetworking.getPlatformHeaders()
                    .containsKey("Wildlife-Platform-Tenant-Id")
            ) {
                Logger.warn(this, "Platform Headers were not found")
                return PurchaseConsumerResult(
                    PurchaseConsumerResultCode.KEEP_TRYING,
                    "Platform Headers were not found",
                    400
                )
            }
            // The empty fallback only satisfies the nullable map lookup; the tenant header's
            // presence was checked above.
            val requestBody = PurchaseConsumerRequestBody(
                PlatformNetworking.getPlatformHeaders()["Wildlife-Platform-Tenant-Id"] ?: "",
                purchase.sku,
                purchase.token
            )
            val response = purchaseConsumerService.consumePurchase(
                HashMap(),
                PlatformNetworking.getPlatformHeaders(),
                requestBody
            )
            val (code, body) = response.run {
                code() to body()
            }
            Logger.log(this, "Purchase consume: code=%d, response=%s", code, body.toString())
            // 2xx gives SUCCESS. 500 and above gives KEEP_TRYING. 429 and every other code,
            // including 1xx and 3xx, gives FAILURE. Each carries the status as errorCode. For
            // example, 503 is retried and 404 is not.
            return when (code) {
                in 200..299 -> PurchaseConsumerResult(PurchaseConsumerResultCode.SUCCESS)
                in 500..Int.MAX_VALUE -> getErrorMessage(response.errorBody()?.string()).let { errorMessage ->
                    Logger.warn(this, errorMessage)
                    PurchaseConsumerResult(
                        PurchaseConsumerResultCode.KEEP_TRYING,
                        errorMessage,
                        code
                    )
                }

                // Rate limiting is not retried and uses a fixed message rather than the error
                // body.
                429 -> "Rate limit exceeded".let { errorMessage ->
                    Logger.warn(this, errorMessage)
                    PurchaseConsumerResult(
                        PurchaseConsumerResultCode.FAILURE,
                        errorMessage,
                        code
                    )
                }

                else -> getErrorMessage(response.errorBody()?.string()).let { errorMessage ->
                    Logger.warn(this, errorMessage)
                    PurchaseConsumerResult(
                        PurchaseConsumerResultCode.FAILURE,
                        errorMessage,
                        code
                    )
                }
            }
        } catch (e: Exception) {
            "Unexpected exception: ${e.message}".run {
                // Inside run, this is the message string, hence the labelled receiver for the
                // logger; any exception, such as a network error, yields KEEP_TRYING with no
                // errorCode.
                Logger.warn(this@PurchaseConsumerServer, this)
                return PurchaseConsumerResult(PurchaseConsumerResultCode.KEEP_TRYING, this)
            }
        }
    }

    /**
     * Reads the "Err" field of a JSON error body: {"Err":"bad token"} gives "bad token". A null
     * body or one without the field gives an empty string, and unparsable text gives an exception
     * message.
     */
    private fun getErrorMessage(errorBody: String?): String {
        try {
            return JSONObject(errorBody ?: "{}").optString("Err")
        } catch (e: JSONException) {
            Logger.warn(this, e.message)
            return "Unexpected exception: ${e.message}"
        }
    }
}
