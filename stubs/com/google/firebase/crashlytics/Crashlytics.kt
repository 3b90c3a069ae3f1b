// Stand-in for the Firebase Kotlin entry points (`Firebase.crashlytics`); see FirebaseCrashlytics.java.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
