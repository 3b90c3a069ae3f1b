package com.beltatia.platform.services.purchases.google

/**
 * Runs a request that waited for the products to load.
 */
class ProductsLoadedCallback(private val runnable: Runnable) : () -> Unit {
    override fun invoke() {
        runnable.run()
    }
}
