/*
 * Ads are either ACTIVE or INACTIVE; no other state exists.
 */
package com.brirarix.libs.ads.core.domain.configuration

enum class AdsStatus {
    ACTIVE,
    INACTIVE
}
