package com.beltatia.platform.services.analytics

import android.content.Context
import android.content.SharedPreferences

import com.eldatec.libs.core.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Install facts kept across restarts (activation date, first install id, first run) and the
 * advertising id.
 */
object AnalyticsInfoRetriever {
    private const val PREFS_NAME = "com.beltatia.platform.analytics"
    private const val KEY_ACTIVATION_DATE = "activation_date"
    private const val KEY_FIRST_INSTALL_ID = "first_install_id"

    @Volatile
    private var advertisingId: String? = null

    /**
     * True once this process has stamped the install facts, i.e. this is the first run.
     */
    @Volatile
    private var firstRun = false

    /**
     * Asks Play services for the advertising id; may block, so call it off the main thread. The
     * id is kept for getLegacyAdvertisingId. Null when it cannot be had.
     */
    @JvmStatic
    fun getAdvertisingId(context: Context): String? {
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            Logger.warn(AnalyticsInfoRetriever::class.java, e)
        }
        return advertisingId
    }

    /**
     * The advertising id last fetched by getAdvertisingId, null before.
     */
    @JvmStatic
    fun getLegacyAdvertisingId(): String? = advertisingId

    /**
     * The day of the first run, yyyy-MM-dd (UTC).
     */
    @JvmStatic
    fun getLegacyActivationDate(context: Context): String =
        stamped(context).getString(KEY_ACTIVATION_DATE, null).orEmpty()

    @JvmStatic
    fun getLegacyFirstInstallId(context: Context): String =
        stamped(context).getString(KEY_FIRST_INSTALL_ID, null).orEmpty()

    @JvmStatic
    fun getLegacyIsFirstRun(context: Context): Boolean {
        stamped(context)
        return firstRun
    }

    @Synchronized
    private fun stamped(context: Context): SharedPreferences {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_FIRST_INSTALL_ID)) {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            day.timeZone = TimeZone.getTimeZone("UTC")
            prefs.edit()
                .putString(KEY_ACTIVATION_DATE, day.format(Date()))
                .putString(KEY_FIRST_INSTALL_ID, UUID.randomUUID().toString())
                .commit()
            firstRun = true
        }
        return prefs
    }
}
