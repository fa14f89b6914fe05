// Stand-in for Firebase's FirebaseApp: Google's services cannot be reached here, so the stand-ins
// in this folder do their work on the device (see the README).
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        internal var instance: FirebaseApp? = null

        /** Sets up the stand-ins for [context]'s application. */
        fun initializeApp(context: Context): FirebaseApp? =
            FirebaseApp(context.applicationContext).also { instance = it }
    }
}
