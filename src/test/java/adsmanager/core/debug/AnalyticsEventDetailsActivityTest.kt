/*
 * Checks that AnalyticsEventDetailsActivity shows an event taken from intent extras: its name, the
 * given parameter count, the timestamp formatted in the device's zone, an optional cache attempt
 * id and the parameters sorted by key. start builds the intent with those extras and runs the
 * activity through setup so its views are filled before the assertions read them.
 */
package adsmanager.core.debug

import adsmanager.core.R
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventDetailsActivityTest {
    /**
     * The bundle gets "zeta" before "alpha", so rows listed in key order show that the screen
     * sorts them rather than keeping insertion order.
     */
    private fun start(cacheAttemptId: String?): AnalyticsEventDetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AnalyticsEventDetailsActivity::class.java)
            .putExtra("event_name", "ads_cache_success")
            .putExtra("event_timestamp", 1_700_000_000_000L)
            .putExtra("parameter_count", 2)
            .putExtra("parameters", Bundle().apply { putString("zeta", "1"); putString("alpha", "2") })
        // Without an id the extra is left out entirely rather than put as null, which is the case
        // the hidden-row test covers.
        if (cacheAttemptId != null) intent.putExtra("cache_attempt_id", cacheAttemptId)
        return Robolectric.buildActivity(AnalyticsEventDetailsActivity::class.java, intent).setup().get()
    }

    private fun AnalyticsEventDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheEventWithItsParametersInKeyOrder() {
        val activity = start("attempt-7")

        assertEquals("ads_cache_success", activity.text(R.id.event_name_value))
        assertEquals("2", activity.text(R.id.parameter_count_value))
        // The expected text uses the same pattern and default locale, so the assertion holds in
        // any time zone the tests run in.
        val expectedTime = SimpleDateFormat("dd MMM yyyy 'at' HH:mm:ss 'GMT'Z", Locale.getDefault())
            .format(Date(1_700_000_000_000L))
        assertEquals(expectedTime, activity.text(R.id.timestamp_value))
        assertEquals("attempt-7", activity.text(R.id.cache_attempt_id_value))
        val rows = activity.findViewById<LinearLayout>(R.id.parameters_container)
        val keys = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.parameter_key).text }
        assertEquals(listOf("alpha", "zeta"), keys)
        // The first row is "alpha" with value "2", which shows values stay paired with their keys
        // after sorting.
        assertEquals("2", rows.getChildAt(0).findViewById<TextView>(R.id.parameter_value).text)
    }

    @Test
    fun hidesTheCacheAttemptRowWithoutAnId() {
        val activity = start(null)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cache_attempt_id_row).visibility)
    }
}
