package com.eldatec.libs.core

import android.content.Context
import android.os.Build

import java.util.Locale

/**
 * App and device facts for analytics, remote config and billing.
 */
object DeviceInfoRetriever {
    /**
     * The app's versionName, "" when it has none or cannot be read.
     */
    @JvmStatic
    fun getAppVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (e: Exception) {
            Logger.warn(DeviceInfoRetriever::class.java, e)
            ""
        }
    }

    /**
     * The app's version code, 0 when it cannot be read.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        } catch (e: Exception) {
            Logger.warn(DeviceInfoRetriever::class.java, e)
            0L
        }
    }

    @JvmStatic
    fun getRegionCode(): String = Locale.getDefault().country

    @JvmStatic
    fun getLanguageCode(): String = Locale.getDefault().language

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL
}
