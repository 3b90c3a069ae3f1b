package com.beltatia.platform.services.purchases

/**
 * Why a purchase failed; errorCode goes to analytics.
 */
enum class PurchaseErrorType(val errorCode: Int) {
    FAILED(1),
    USER_CANCELED(2),
    PURCHASE_PENDING(3),
    ALREADY_CONSUMING(4),
    RECEIPT_INVALID(5),
    RECEIPT_FAILED_TO_VALIDATE(6)
}
