/*
 * An enum with no constants, so it has no values.
 */
package com.brirarix.libs.ads.core.domain.regulations

enum class GDPRConsent
