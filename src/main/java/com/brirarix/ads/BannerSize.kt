package com.brirarix.ads

/**
 * Fixed banner sizes in dp, largest first.
 */
enum class BannerSize(val width: Int, val height: Int) {
    LARGE(728, 90),
    MEDIUM(468, 60),
    SMALL(320, 50)
}
