/*
 * A failed purchase: its sku, why it failed and a readable message.
 */
package com.beltatia.platform.services.purchases

data class PurchaseErrorResult(val sku: String, val type: PurchaseErrorType, val errorMessage: String)
