/*
 * Whether a store product is bought once or subscribed to.
 */
package com.beltatia.platform.services.purchases

enum class ProductType {
    IN_APP,
    SUBSCRIPTION
}
