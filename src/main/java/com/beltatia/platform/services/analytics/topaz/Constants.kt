package com.beltatia.platform.services.analytics.topaz

import com.beltatia.free.online.games.suspects.BuildConfig

object Constants {
    /**
     * Verbose upload logging (tag "Topaz"), on in debug builds.
     */
    const val IS_LOGGABLE = BuildConfig.DEBUG
}
