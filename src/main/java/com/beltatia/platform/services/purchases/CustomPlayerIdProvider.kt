package com.beltatia.platform.services.purchases

/**
 * Gives the game's own player id, sent with each receipt verification.
 */
interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?
}
