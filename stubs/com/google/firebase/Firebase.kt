// Stand-in for Firebase's Kotlin entry object (com.google.firebase.Firebase), which the
// product extensions such as Firebase.crashlytics hang off.
package com.google.firebase

object Firebase
