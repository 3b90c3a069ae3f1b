package com.brirarix.renderer

/**
 * A full-screen ad that a renderer screen finds in RendererLocator by its id.
 */
interface Renderer {
    val id: String
    val orientation: Orientation

    enum class Orientation {
        Portrait,
        Landscape,
        Auto
    }
}
