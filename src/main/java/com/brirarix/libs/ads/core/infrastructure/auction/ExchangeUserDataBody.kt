/*
 * Immutable holder of session id, fiu, gaid, GDPR status as Int and COPPA status as String.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

internal data class ExchangeUserDataBody(
    val sessionId: String,
    val fiu: String,
    val gaid: String,
    val gdprStatus: Int,
    val coppaStatus: String
)
