// Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the user id it is
// given and sends nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    var keptUserId: String? = null
        private set

    fun setUserId(identifier: String) {
        keptUserId = identifier
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
