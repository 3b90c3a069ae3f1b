package com.beltatia.platform.services.purchases

/**
 * The kind of receipt the receipts verifier found: a real sale, a licensed tester's or a promo code.
 */
enum class ReceiptType {
    PRODUCTION,
    TEST,
    PROMO
}
