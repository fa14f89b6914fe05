// Stand-in for Firebase Remote Config. Defaults come from the XML resource the app gives
// (<defaultsMap><entry><key/><value/></entry>…); fetchAndActivate fetches a template, a JSON
// object of key to value, from the URL in the system property "firebase.remoteconfig.url" (a
// server on this machine, never Google's), and fails as an offline fetch does when that setting
// is absent or the fetch fails.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Task.done(null)

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val context = checkNotNull(FirebaseApp.instance) { "FirebaseApp.initializeApp was not called" }
            .applicationContext
        val parser = context.resources.getXml(resourceId)
        val read = mutableMapOf<String, String>()
        var key: String? = null
        var value: String? = null
        var element: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> element = parser.name
                XmlResourceParser.TEXT -> when (element) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlResourceParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) read[key] = value.orEmpty()
                    if (parser.name == "entry") { key = null; value = null }
                    element = null
                }
            }
        }
        synchronized(this) { defaults.putAll(read) }
        return Task.done(null)
    }

    /** Completes with true when the fetched template changed the active values. */
    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        val url = System.getProperty(URL_PROPERTY)
        if (url.isNullOrBlank()) {
            task.fail(FirebaseRemoteConfigException("No network: the template's address is not set"))
            return task
        }
        thread(name = "remote-config-fetch") {
            try {
                val template = JSONObject(URL(url).readText())
                val fetched = template.keys().asSequence().associateWith { template.get(it).toString() }
                val changed = synchronized(this) {
                    (fetched != active).also { active.clear(); active.putAll(fetched) }
                }
                task.succeed(changed)
            } catch (error: Exception) {
                task.fail(FirebaseRemoteConfigException("Fetch failed: ${error.message}", error))
            }
        }
        return task
    }

    fun getString(key: String): String = synchronized(this) { active[key] ?: defaults[key] ?: "" }

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_VALUES

    companion object {
        const val URL_PROPERTY = "firebase.remoteconfig.url"
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)
