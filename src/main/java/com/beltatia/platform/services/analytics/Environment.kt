package com.beltatia.platform.services.analytics

/**
 * Where ChasmSender uploads: TEST to its test URL, PRODUCTION to the production host, STAGING to
 * the staging host.
 */
enum class Environment {
    TEST,
    STAGING,
    PRODUCTION
}
