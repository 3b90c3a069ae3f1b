/*
 * Names the transport of the device's active network for analytics data points, by asking
 * ConnectivityManager for the active network and its capabilities.
 */
package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object DataPointHelper {
    /**
     * "wifi", "cellular", "ethernet", "none" (no active network) or "unknown".
     */
    @JvmStatic
    fun getNetworkType(context: Context): String {
        // Any exception, such as a SecurityException when the app lacks network-state permission,
        // gives "unknown" instead of failing the caller.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(network) ?: return "unknown"
            // The checks run in this order, so a network with both Wi-Fi and cellular transports
            // counts as "wifi".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }
}
