// Stand-in for Firebase Crashlytics: custom keys, logs and recorded exceptions go to the Android
// log under the tag "FirebaseCrashlytics" instead of Google's servers, and none while collection
// is switched off.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setCustomKey(key: String, value: String) {
        if (collectionEnabled) Log.i(TAG, "key $key=$value")
    }

    fun log(message: String) {
        if (collectionEnabled) Log.i(TAG, "log $message")
    }

    fun recordException(throwable: Throwable) {
        if (collectionEnabled) Log.w(TAG, "non-fatal", throwable)
    }

    companion object {
        const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
