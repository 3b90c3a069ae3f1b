/*
 * Declares single-method callback types that UnityPlatformWrapper calls to send analytics events
 * and read values; each is a fun interface, so a lambda can implement it.
 */
package com.beltatia.platform_unity.wildlife_ads

/**
 * Interface for PlatformWrapper callbacks that communicate with Unity
 */
interface IPlatformWrapperCallbacks {
    fun interface SendAnalyticsEventCallback {
        fun sendEvent(name: String, keys: Array<String>, values: Array<String>)
    }

    fun interface BooleanCallback {
        fun getValue(): Boolean
    }

    fun interface StringCallback {
        fun getValue(): String?
    }

    fun interface IntCallback {
        fun getValue(): Int
    }

    fun interface LongCallback {
        fun getValue(): Long
    }
}
