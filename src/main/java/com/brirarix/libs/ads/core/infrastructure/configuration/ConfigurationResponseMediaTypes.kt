/*
 * An internal class with no members, visible only inside its module.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

internal class ConfigurationResponseMediaTypes
