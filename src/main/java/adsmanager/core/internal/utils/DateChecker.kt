package adsmanager.core.internal.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * Tells when the local day changes. The last seen day is kept in preferences once [init] has run,
 * so a day change while the app was closed is still seen after a restart.
 */
object DateChecker {
    private const val PREFS_NAME = "WildAds_DateChecker"
    private const val KEY_LAST_DAY = "last_day"

    private var prefs: SharedPreferences? = null
    private var lastDay: Long? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        lastDay = prefs?.getLong(KEY_LAST_DAY, -1L)?.takeIf { it >= 0 }
    }

    /**
     * Seconds from now to the next local midnight.
     */
    val secondsUntilNewDay: Int
        get() {
            val now = Calendar.getInstance()
            val midnight = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return ((midnight.timeInMillis - now.timeInMillis) / 1000).toInt()
        }

    /**
     * True once for each change of the local day; the first call ever only records the day.
     */
    @Synchronized
    fun checkIsNewDay(): Boolean {
        val today = currentDay()
        val previous = lastDay
        if (previous == today) return false
        lastDay = today
        prefs?.edit()?.putLong(KEY_LAST_DAY, today)?.apply()
        return previous != null
    }

    private fun currentDay(): Long {
        val now = Calendar.getInstance()
        return now.get(Calendar.YEAR) * 1000L + now.get(Calendar.DAY_OF_YEAR)
    }
}
