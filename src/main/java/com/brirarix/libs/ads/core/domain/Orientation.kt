/*
 * Portrait, Landscape or Auto, the same names as Renderer.Orientation.
 */
package com.brirarix.libs.ads.core.domain

enum class Orientation {
    Portrait,
    Landscape,
    Auto
}
