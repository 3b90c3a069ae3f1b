// Stand-in for Firebase Crashlytics' Kotlin extension: Firebase.crashlytics is the shared instance.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
