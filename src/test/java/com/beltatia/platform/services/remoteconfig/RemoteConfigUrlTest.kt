/*
 * Builds the remote config URL under a Brazilian Portuguese locale with a fixed app version. It
 * then checks every query parameter in order, including an extra parameter, the advertising id,
 * the first install id and the activation date. It also checks that get without arguments returns
 * the last URL built, that the boolean picks the staging or the production host, and the auth
 * header prefix.
 */
package com.beltatia.platform.services.remoteconfig

import android.os.Build
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class RemoteConfigUrlTest {
    @Test
    fun buildsUrlWithBasicAndExtraParameters() {
        val context = RuntimeEnvironment.getApplication()
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // The URL keeps only the part before the hyphen, so 2.6.3-hf becomes game_v=2.6.3, while
        // 4364 becomes build_n.
        info.versionName = "2.6.3-hf"
        info.longVersionCode = 4364
        // Billing fetches the advertising id off the main thread; the URL then carries it.
        thread { AnalyticsInfoRetriever.getAdvertisingId(context) }.join()
        val adId = AdvertisingIdClient.id
        // activation_date is expected to be today's date in UTC, so the test assumes the
        // activation date is taken during this run.
        val today = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        // With true the staging host is used; the extra entry is appended last and form-encoded,
        // so a b&c becomes a+b%26c.
        val url = RemoteConfigUrl.get(context, mapOf("segment" to "a b&c"), true)

        val fiu = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)
        assertTrue(fiu.matches(Regex("[0-9a-f-]{36}")))
        assertEquals("https://remote-config-staging.example/config?bundle_id=${context.packageName}&platform=android" +
            "&build_n=4364&game_v=2.6.3&lib_v=1.47.1-alpha-gm.2&os_v=${Build.VERSION.RELEASE}&region=BR&language=pt" +
            "&device_type=${Build.MODEL}&adid=$adId&activation_date=$today&fiu=$fiu&fresh_install=true&segment=a+b%26c", url)
        // Called without arguments, get returns the URL built by the previous call.
        assertEquals(url, RemoteConfigUrl.get())
        assertTrue(RemoteConfigUrl.get(context, null, false).startsWith("https://remote-config.example/config?bundle_id="))
        // The stand-in Cipher decodes nothing, so the credentials are empty.
        assertEquals("Basic ", RemoteConfigUrl.getAuthProperty(false))
    }
}
