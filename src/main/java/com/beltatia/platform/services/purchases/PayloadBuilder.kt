package com.beltatia.platform.services.purchases

/**
 * Gives the game's custom payload, read on each purchase and receipt verification.
 */
fun interface PayloadBuilder {
    fun onPayloadRequested(): Map<String, String>?

    companion object {
        val EMPTY: PayloadBuilder = PayloadBuilder { null }
    }
}
