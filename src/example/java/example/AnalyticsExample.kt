package example

import android.app.Activity
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.analytics.Environment
import com.beltatia.platform.services.analytics.topaz.AnalyticsTelemetry
import com.beltatia.platform.services.remoteconfig.RemoteConfigUrl
import com.eldatec.libs.analytics.unity.AnalyticsWrapper
import com.eldatec.libs.monitoring.Monitoring
import com.eldatec.libs.monitoring.unity.MonitoringWrapper
import com.unity3d.player.UnityPlayer
import stubserver.UploadServer

object AnalyticsExample {
    fun run(activity: Activity) {
        UnityPlayer.currentActivity = activity

        // Monitoring, as Unity calls it
        MonitoringWrapper.Init(activity)
        MonitoringWrapper.send("game_started")
        MonitoringWrapper.send("level_loaded", mapOf("level" to "3"))
        MonitoringWrapper.SetEnable(false)
        println("monitoring: IsEnable() = ${MonitoringWrapper.IsEnable()}")
        MonitoringWrapper.send("not_sent_while_disabled")
        MonitoringWrapper.SetEnable(true)
        println("monitoring: IsEnable() = ${MonitoringWrapper.IsEnable()}")
        Monitoring.getInstance().events.forEach { println("monitoring: $it") }

        // Analytics events through the manager billing gets, uploaded to the local server
        val server = UploadServer()
        AnalyticsManager.environment = Environment.TEST
        AnalyticsManager.apiKey = "example-key"
        AnalyticsManager.testUrl = server.url()
        AnalyticsWrapper.instance.sendEvent("example:Started", mapOf("from" to "AnalyticsExample"))
        // The upload runs on its own thread; its telemetry is recorded when it is done.
        for (i in 0 until 200) if (Telemetry.getSeries(AnalyticsTelemetry.PAYLOAD_SIZE).isEmpty()) Thread.sleep(50)
        println("analytics: ${server.uploads.size} upload(s) received")
        for (name in listOf(AnalyticsTelemetry.REQUEST_LATENCY, AnalyticsTelemetry.PAYLOAD_SIZE)) {
            Telemetry.getSeries(name).forEach { (tags, s) -> println("telemetry: $name $tags count=${s.count} sum=${s.sum}") }
        }
        server.stop()

        // Remote config request URL and header (not fetched: nothing in the code fetches it)
        println("remote config: ${RemoteConfigUrl.get(activity, mapOf("segment" to "example"), false)}")
        println("remote config: Authorization: ${RemoteConfigUrl.getAuthProperty(false)}")
    }
}
