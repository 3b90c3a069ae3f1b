/*
 * Builds the remote configuration request URL and its Basic authorization value, choosing staging
 * or production by the debug flag. The Context-taking get joins the base address, the /config
 * path, the basic query parameters from getQueryBasicParameters and any extra parameters. It then
 * caches the result so the no-argument get can return it later. The basic parameters come from
 * app, device and legacy analytics data, each passed through the private encode extension.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.os.Build
import android.util.Base64

import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlin.jvm.JvmStatic

object RemoteConfigUrl {
    private const val REMOTE_CONFIG_PRODUCTION_URL = "https://remote-config.example"
    private const val REMOTE_CONFIG_STAGING_URL = "https://remote-config-staging.example"
    private const val REMOTE_CONFIG_ENCRYPTED_CREDENTIALS =
        "DUqmyGSGcff6x3zk0IcEkUN6XP2AVFv7Ik9asTzqUus="
    private const val REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS = "bGy1+pCGrBy8IvFJXYR2cV=="

    /**
     * Holds the last URL built; the no-argument get returns it as is, so it reflects only the
     * latest call of the Context-taking get.
     */
    private var URL = ""

    @JvmStatic
    fun get(): String {
        return URL
    }

    @JvmStatic
    fun get(context: Context, additionalParams: Map<String, String>?, debug: Boolean): String {
        val basePathUrl =
            if (debug) REMOTE_CONFIG_STAGING_URL else REMOTE_CONFIG_PRODUCTION_URL
        val queryPathUrl = "/config?"
        // Extra parameters follow the basic ones with their names appended raw and only their
        // values encoded, so a name already used by the basic parameters appears twice in the
        // query.
        val builder = StringBuilder(basePathUrl)
                .append(queryPathUrl)

        // Basic query parameters
        builder.append(getQueryBasicParameters(context))

        // Extra custom query parameters
        additionalParams?.forEach { (paramName, paramValue) ->
            builder.append("&$paramName=${paramValue.encode()}")
        }

        URL = builder.toString()

        return URL
    }

    @JvmStatic
    fun getAuthProperty(debug: Boolean): String {
        // The constant chosen by the debug flag goes through Cipher.decrypt, and the resulting
        // text is UTF-8 encoded and then Base64-encoded to form an HTTP Basic authorization value.
        val credentials =
            Cipher.decrypt(if (debug) REMOTE_CONFIG_ENCRYPTED_DEBUG_CREDENTIALS else REMOTE_CONFIG_ENCRYPTED_CREDENTIALS)
        // NO_WRAP keeps the Base64 output on one line, since a line break would split the header
        // value.
        val encodedCredentials =
            Base64.encodeToString(credentials.toByteArray(charset = Charsets.UTF_8), Base64.NO_WRAP)
        return "Basic $encodedCredentials"
    }

    @JvmStatic
    fun getQueryBasicParameters(context: Context): String {
        var bundleIdParam = ""
        var platformParam = ""
        var buildVerNumberParam = ""
        var gameVersionParam = ""
        var libVersionParam = ""
        var osVersionParam = ""
        var regionParam = ""
        var languageParam = ""
        var deviceTypeParam = ""

        //Device ID
        var adIdParam = ""

        // Legacy attributes
        var activationDateParam = ""
        var firstInstallParam = ""
        var freshInstallParam = ""

        //Mandatory Parameters
        val appVersionName = DeviceInfoRetriever.getAppVersionName(context)
        // Extract only major and min app version in case it includes a qualifier (e.g. 2.2.2-hf)
        val qualifierIndex = appVersionName.indexOf('-')
        // For "2.2.2-hf" the index is 5 and the result is "2.2.2"; with no '-' (index -1) or a
        // leading '-' (index 0), the full name is kept.
        val legacyAppVersionName =
            if (qualifierIndex > 0) appVersionName.substring(0, qualifierIndex) else appVersionName
        bundleIdParam = context.packageName
        platformParam = "android"
        buildVerNumberParam = DeviceInfoRetriever.getAppVersionCode(context).toString()
        gameVersionParam = legacyAppVersionName
        libVersionParam = "1.47.1-alpha-gm.2"
        osVersionParam = Build.VERSION.RELEASE
        regionParam = DeviceInfoRetriever.getRegionCode()
        languageParam = DeviceInfoRetriever.getLanguageCode()
        deviceTypeParam = DeviceInfoRetriever.getDeviceModel()

        // Device ID
        val advertisingId: String? = AnalyticsInfoRetriever.getLegacyAdvertisingId()
        // A missing advertising id becomes empty, and encode then leaves adid in the query with an
        // empty value rather than dropping it.
        adIdParam = advertisingId.orEmpty()

        // Legacy attributes
        activationDateParam = AnalyticsInfoRetriever.getLegacyActivationDate(context)
        firstInstallParam = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)
        freshInstallParam = AnalyticsInfoRetriever.getLegacyIsFirstRun(context).toString()

        // Parameters are written in a fixed order; build_n and fresh_install are added without
        // encoding because they hold the text of a number and a Boolean.
        return StringBuilder()
                .apply {
                    // Required Query Parameters
                    append("bundle_id=").append(bundleIdParam.encode())
                            .append("&platform=").append(platformParam.encode())
                            .append("&build_n=").append(buildVerNumberParam)
                            .append("&game_v=").append(gameVersionParam.encode())
                            .append("&lib_v=").append(libVersionParam.encode())
                            .append("&os_v=").append(osVersionParam.encode())
                            .append("&region=").append(regionParam.encode())
                            .append("&language=").append(languageParam.encode())
                            .append("&device_type=").append(deviceTypeParam.encode())

                    // Device ID
                    append("&adid=").append(adIdParam.encode())

                    // Legacy Attributes
                    append("&activation_date=").append(activationDateParam.encode())
                    append("&fiu=").append(firstInstallParam.encode())
                    append("&fresh_install=").append(freshInstallParam)
                }.toString()
    }

    /**
     * Uses URLEncoder's form encoding, so a model such as "Pixel 7" becomes "Pixel+7"; empty input
     * skips the encoder and returns empty.
     */
    private fun String.encode(): String {
        return if (this.isNotEmpty()) {
            try {
                URLEncoder.encode(this, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // On an UnsupportedEncodingException the warning is logged and the parameter is
                // sent with an empty value.
                Logger.warn(RemoteConfigUrl::class.java, e)
                ""
            }
        } else {
            ""
        }
    }
}
