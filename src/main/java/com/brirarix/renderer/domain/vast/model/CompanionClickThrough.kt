/*
 * Wraps one nullable string; as a data class, equality compares that value.
 */
package com.brirarix.renderer.domain.vast.model

data class CompanionClickThrough(val value: String?)
