/*
 * Outcome of one consume attempt; errorCode stays null for caught exceptions.
 */
package com.beltatia.platform.services.purchases.google.consumer

internal data class PurchaseConsumerResult(
    val code: PurchaseConsumerResultCode,
    val errorMessage: String? = null,
    val errorCode: Int? = null,
)
