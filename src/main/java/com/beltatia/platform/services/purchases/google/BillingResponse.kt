/*
 * Maps Play Billing's integer response codes to named constants with labels for logs; lookups fall
 * back to UNKNOWN.
 */
package com.beltatia.platform.services.purchases.google

/**
 * Play Billing response codes with readable labels for logs.
 */
enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_TIMEOUT(-3, "Service timeout"),
    FEATURE_NOT_SUPPORTED(-2, "Feature not supported"),
    SERVICE_DISCONNECTED(-1, "Service disconnected"),
    OK(0, "OK"),
    USER_CANCELED(1, "User canceled"),
    SERVICE_UNAVAILABLE(2, "Service unavailable"),
    BILLING_UNAVAILABLE(3, "Billing unavailable"),
    ITEM_UNAVAILABLE(4, "Item unavailable"),
    DEVELOPER_ERROR(5, "Developer error"),
    ERROR(6, "Error"),
    ITEM_ALREADY_OWNED(7, "Item already owned"),
    ITEM_NOT_OWNED(8, "Item not owned"),
    NETWORK_ERROR(12, "Network error"),
    UNKNOWN(Int.MIN_VALUE, "Unknown");

    companion object {
        /**
         * Searches the constants one by one: code 12 gives NETWORK_ERROR, while a code with no
         * constant, such as 9, gives UNKNOWN.
         */
        fun getByCode(code: Int): BillingResponse = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
