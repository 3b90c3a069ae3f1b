/*
 * The four ad formats: banner, interstitial, native, rewarded video.
 */
package com.brirarix.libs.ads.core.domain

enum class AdType {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    REWARDED_VIDEO
}
