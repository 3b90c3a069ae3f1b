/*
 * Gathers the store choice and options into the BillingManagerSettings it was given, changing that
 * object in place, then build asks BillingManagerFactory for a backend and wraps it in a
 * BillingManager. withGoogle selects the Google store once and supplies a default
 * ReceiptVerifierServer when none is set. The payload builder stays in this builder and is applied
 * only after the manager exists, and only for Google. withAmazon and withXiaomi leave the type as
 * NONE, so the factory returns null and build throws.
 */
package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.core.Logger

class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {
    private var payloadBuilder: PayloadBuilder? = null

    fun withProducts(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty(BillingManagerSettings.PRODUCTS_KEY, products)
        return this
    }

    fun withConsumables(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty(BillingManagerSettings.CONSUMABLES_KEY, products)
        return this
    }

    fun withEnabledServices(enabledServices: List<String>): BillingManagerBuilder {
        billingManagerSettings.enabledServices = enabledServices
        return this
    }

    fun withGoogle(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.GOOGLE
        // A verifier put in earlier is kept; the factory later hard-casts this property to
        // ReceiptVerifierServer, so Google settings must contain one.
        if (billingManagerSettings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER ) == null) {
            billingManagerSettings.putProperty(BillingManagerSettings.RECEIPT_VERIFIER, ReceiptVerifierServer())
        }
        return this
    }

    /**
     * The older wrapper's Google entry: the app's public key, and the receipts validator's
     * whitelist, which goes to the verifier as its enabled services.
     */
    fun withGoogle(publicKey: String, whitelist: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty(BillingManagerSettings.PUBLIC_KEY, publicKey)
        // The whitelist is stored before the store is selected; withGoogle still throws if a store
        // has already been chosen.
        return withEnabledServices(whitelist).withGoogle()
    }

    /**
     * There is no Amazon store in this program: no store is selected, so build fails.
     */
    fun withAmazon(): BillingManagerBuilder {
        Logger.warn(this, "No Amazon store in this build; billing is not started")
        return this
    }

    /**
     * There is no Xiaomi store in this program: no store is selected, so build fails.
     */
    fun withXiaomi(appId: String, appKey: String, consumables: List<ProductInfo>, nonConsumables: List<ProductInfo>): BillingManagerBuilder {
        Logger.warn(this, "No Xiaomi store in this build; billing is not started")
        return this
    }

    fun withDebug(debug: Boolean): BillingManagerBuilder {
        billingManagerSettings.isDebug = debug
        return this
    }

    fun withPayloadBuilder(builder: PayloadBuilder?): BillingManagerBuilder {
        this.payloadBuilder = builder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        billingManagerSettings.putProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER, provider)
        return this
    }

    fun build(): BillingManager {

        val billingManager: IBilling? = BillingManagerFactory.createBillingManager(billingManagerSettings)
        // The factory returns null only for BillingManagerType.NONE, that is, when no withGoogle
        // call selected a store.
        if (billingManager == null) {
            throw IllegalStateException("Billing required. Please provide a correct BillingManagerType.")
        }

        val manager = BillingManager(billingManagerSettings.context, billingManager, billingManagerSettings.type)

        // BillingManager.setPayloadBuilder throws for a non-Google backend, so the type check
        // keeps build from failing at this step.
        if (payloadBuilder != null && BillingManagerType.GOOGLE == billingManagerSettings.type) {
            manager.setPayloadBuilder(payloadBuilder)
        }



        return manager
    }

    private fun checkManagerAlreadySelected() {
        // Any type other than NONE means a store is already chosen, so calling withGoogle twice
        // throws here.
        if (billingManagerSettings.type != BillingManagerType.NONE) {
            throw IllegalStateException("Cannot use None billing provider")
        }
    }

}
