package example

import android.app.Activity
import androidx.startup.InitializationProvider
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The example: it plays Unity's part and no more. Robolectric is the Android host; the game's activity is a plain
 * Activity that is set as UnityPlayer.currentActivity, and each part's example calls the static entries as Unity's
 * C# does and prints what comes back.
 */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Host::class.java)
        result.failures.forEach { println("example failed: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Host {
        @Test
        fun run() {
            // As Android does at process start: the manifest's content providers, then the game's activity.
            Robolectric.buildContentProvider(InitializationProvider::class.java)
                .create("com.beltatia.free.online.games.suspects.androidx-startup")
            val game = Robolectric.buildActivity(Activity::class.java).setup()
            val activity = game.get()
            UnityPlayer.currentActivity = activity
            // One line per part: <Part>Example.run(activity); the ads part also sends the game to the background.
            AdsExample.run(game)
            AdsDebugExample.run(activity)
            AdsMediationExample.run(activity)
            AnalyticsExample.run(activity)
            BillingExample.run(activity)
            RendererExample.run(activity)
        }
    }
}
