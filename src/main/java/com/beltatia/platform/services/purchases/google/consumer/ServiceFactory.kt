/*
 * Builds the Retrofit instance once on first use; each purchaseConsumerService access creates a
 * new service proxy from it.
 */
package com.beltatia.platform.services.purchases.google.consumer

import retrofit2.Retrofit

object ServiceFactory {
    private val retrofit: Retrofit by lazy { serviceFactoryRetrofit() }
    val purchaseConsumerService: PurchaseConsumerService
        get() = retrofit.create(PurchaseConsumerService::class.java)
}
