/*
 * Contract for reading install and session facts from a Context and for sending named events with
 * string parameters.
 */
package com.brirarix.ads

import android.content.Context

interface AnalyticsTracker {
    fun firstRun(context: Context): Boolean
    fun firstInstallId(context: Context): String
    fun activationDate(context: Context): String
    fun sessionCount(context: Context): Long

    fun sendEvent(eventName: String, eventParams: Map<String, String>)
}
