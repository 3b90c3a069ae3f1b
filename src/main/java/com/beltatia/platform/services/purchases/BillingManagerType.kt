package com.beltatia.platform.services.purchases

/**
 * The store behind a BillingManager. NONE builds no backend.
 */
enum class BillingManagerType {
    NONE,
    GOOGLE
}
