/*
 * Holds the user and session identifiers and regulatory statuses for a bid request; only the GDPR
 * consent and COPPA status fields can be reassigned after construction.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent

data class BidRequestUserData(
    val sessionId: String,
    val fiu: String,
    val userType: UserType,
    var gdprConsentStatus: GDPRConsent,
    var coppaStatus: CoppaStatus,
    val gaid: String
)
