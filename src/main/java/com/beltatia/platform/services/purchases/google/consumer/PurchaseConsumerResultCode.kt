/*
 * SUCCESS completes consumption, KEEP_TRYING schedules a retry, FAILURE stops for good.
 */
package com.beltatia.platform.services.purchases.google.consumer

internal enum class PurchaseConsumerResultCode {
    SUCCESS,
    KEEP_TRYING,
    FAILURE
}
