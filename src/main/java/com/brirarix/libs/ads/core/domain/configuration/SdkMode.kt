/*
 * SDK mode enum whose only declared constant is MEDIATION.
 */
package com.brirarix.libs.ads.core.domain.configuration

enum class SdkMode {
    MEDIATION
}
