/*
 * Sends analytics events to Firebase Analytics, with whitespace runs in the event name replaced by
 * underscores. Debug builds only write the event name to the debug log. fetchAppInstanceId starts
 * an asynchronous task that stores the instance id in firebaseAppId once it succeeds.
 */
package app.analytics

import android.os.Bundle
import app.core.AppContext
import app.util.lazyNone
import app.util.logDebug
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics

object EventLogger {

    private val firebase: FirebaseAnalytics by lazyNone {
        FirebaseAnalytics.getInstance(AppContext.appContext)
    }

    private val whitespaceRegex by lazyNone { Regex("\\s+") }

    @JvmStatic
    fun logEvent(eventName: String, data: Bundle = Bundle()) {
        // Empty pieces at the ends are kept, so " a  b " becomes "_a_b_".
        val sanitizedEventName = eventName.split(whitespaceRegex).joinToString("_")
        if (AppContext.isDebug()) {
            logDebug("FirebaseHelper", "event=$sanitizedEventName")
        } else {
            firebase.logEvent(sanitizedEventName, data)
        }
    }

    @JvmStatic
    fun logSimpleEvent(eventName: String) {
        logEvent(eventName)
    }

    fun fetchAppInstanceId() =
        firebase.appInstanceId.addOnCompleteListener { storeAppInstanceId(it) }

    private fun storeAppInstanceId(task: Task<String>) {
        if (task.isSuccessful) {
            // A failed task or a null result leaves the stored id unchanged.
            task.result?.let { firebaseAppId = it }
        }
    }
}
