/*
 * Pairs an event string with a value string; equality compares both fields.
 */
package com.brirarix.renderer.domain.vast.model

data class Tracking(val event: String, val value: String)
