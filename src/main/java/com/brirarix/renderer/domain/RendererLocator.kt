package com.brirarix.renderer.domain

import com.brirarix.renderer.Renderer
import java.util.concurrent.ConcurrentHashMap

/**
 * Renderers waiting for or showing on a screen, by id. A renderer registers itself before it
 * starts its screen and unregisters when the ad closes.
 */
object RendererLocator {
    private val renderers = ConcurrentHashMap<String, Renderer>()

    fun register(renderer: Renderer) {
        renderers[renderer.id] = renderer
    }

    fun unregister(renderer: Renderer) {
        renderers.remove(renderer.id, renderer)
    }

    fun get(id: String): Renderer? = renderers[id]
}
