/*
 * Describes an ad view request for a placement and measures the time since the request was
 * created.
 */
package adsmanager.core.internal

import adsmanager.core.AdType
import adsmanager.core.configuration.MediationId
import java.util.UUID

data class AdViewRequest(
    val opportunityId: UUID,
    val placementName: String,
    val bidFloor: Double,
    val placementAdType: AdType
) {
    // The mediation argument is accepted but not stored.
    constructor(
        opportunityId: UUID,
        placementName: String,
        mediation: MediationId,
        bidFloor: Double,
        placementAdType: AdType
    ) : this(opportunityId, placementName, bidFloor, placementAdType)

    /**
     * Declared in the class body, so equals, hashCode and copy ignore it, and each copy gets a
     * fresh timestamp.
     */
    val timestamp = System.currentTimeMillis()
}

/**
 * Returns wall-clock milliseconds since creation, for example 1500 if the request was created 1.5
 * seconds ago.
 */
fun AdViewRequest.millisecondsSinceStart(): Long {
    return System.currentTimeMillis() - timestamp
}
