/*
 * Reports errors to Crashlytics so that a failure of the reporting call itself never reaches the
 * caller.
 */
package adsmanager.core.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Records a non-fatal report; never throws.
 */
fun FirebaseCrashlytics.safeFatalError(message: String) {
    // Wraps the message in an Exception so it goes through the same guarded path.
    safeFatalError(Exception(message))
}

fun FirebaseCrashlytics.safeFatalError(throwable: Throwable) {
    try {
        recordException(throwable)
    } catch (e: Exception) {
        Log.e("WildAds", "Could not record error: ${throwable.message}", e)
    }
}
