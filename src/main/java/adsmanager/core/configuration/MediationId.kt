/*
 * Lists the selectable mediation identifiers, serialized by constant name by default.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class MediationId {
    LEVEL_PLAY,
    MAX,
    TEST_MEDIATION,
    HEADLESS
}
