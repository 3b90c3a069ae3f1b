package com.beltatia.platform.services.purchases

/**
 * The purchase a consume was asked for; orderId is empty when none was owned.
 */
class ConsumeInfo(val productId: String, val orderId: String)
