// Stand-in for Firebase Remote Config (not served by any registry here): it serves the defaults
// the app sets and any values it was given; a fetch completes at once with nothing new to activate.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString(): String = value
}

class FirebaseRemoteConfigSettings private constructor(val fetchTimeoutInSeconds: Long) {
    class Builder {
        private var timeout = 60L
        fun setFetchTimeoutInSeconds(seconds: Long) = apply { timeout = seconds }
        fun build() = FirebaseRemoteConfigSettings(timeout)
    }
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private val values = mutableMapOf<String, String>()
    var settings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    fun setDefaultsAsync(map: Map<String, Any>): Task<Void?> {
        // Earlier defaults are kept here. Remote Config replaces them with the new map.
        map.forEach { (key, value) -> defaults[key] = value.toString() }
        return Task(true, null)
    }

    /** Nothing new is fetched here: the task completes successfully at once, having activated nothing. */
    fun fetchAndActivate(): Task<Boolean> = Task(true, false)

    /** For tests: a value as if the server had sent it. */
    fun setValue(key: String, value: String) {
        values[key] = value
    }

    fun getString(key: String): String = values[key] ?: defaults[key] ?: ""

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults + values).mapValues { FirebaseRemoteConfigValue(it.value) }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
