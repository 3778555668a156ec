// Stand-in for Firebase Analytics (not served by any registry here): events go to the log and
// are kept in memory, and the app instance id is one random id per process.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAnalytics private constructor() {
    /**
     * This list exists only here. The SDK keeps no readable list.
     */
    val events = mutableListOf<Pair<String, Bundle>>()
    private val instanceId = UUID.randomUUID().toString()

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name $params")
        events.add(name to (params ?: Bundle()))
    }

    val appInstanceId: Task<String> get() = Task(true, instanceId)

    companion object {
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
