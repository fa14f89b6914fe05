// Stand-in for Google Play services' Task, for the Firebase stand-ins beside it: a result that
// completes once, with its listeners run on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> {
    private val listeners = mutableListOf<(Task<T>) -> Unit>()
    private var complete = false

    var isSuccessful = false
        private set
    /**
     * Reading result before completion or after failure gives null in this stub, unlike Play
     * services' Task, whose getResult throws.
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        val runNow = synchronized(this) {
            if (!complete) listeners += listener
            complete
        }
        if (runNow) Handler(Looper.getMainLooper()).post { listener(this) }
        return this
    }

    internal fun succeed(value: T) = finish(value, null)

    internal fun fail(error: Exception) = finish(null, error)

    private fun finish(value: T?, error: Exception?) {
        val waiting = synchronized(this) {
            result = value
            exception = error
            isSuccessful = error == null
            complete = true
            listeners.toList().also { listeners.clear() }
        }
        val main = Handler(Looper.getMainLooper())
        waiting.forEach { listener -> main.post { listener(this) } }
    }

    internal companion object {
        fun <T> done(value: T) = Task<T>().apply { succeed(value) }
    }
}
