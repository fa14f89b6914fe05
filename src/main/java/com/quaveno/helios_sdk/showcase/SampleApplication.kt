/*
 * Process-wide startup hook that initializes Firebase through FirebaseRuntime before any activity
 * is created.
 */
package com.quaveno.helios_sdk.showcase

import android.app.Application
import com.quaveno.helios_sdk.showcase.firebase.FirebaseRuntime

class SampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseRuntime.initialize(this)
    }
}
