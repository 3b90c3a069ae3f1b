// Stand-in for the Firebase Kotlin entry object; its services are extension properties (see crashlytics).
package com.google.firebase

object Firebase
