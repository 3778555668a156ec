package app.base

import android.app.Application
import app.core.AppContext
import app.util.PreferenceStore

/** Sets the app context and counts launches before the app's own start-up runs. */
abstract class BaseApp : Application() {
    abstract fun logEvent(event: String)

    override fun onCreate() {
        super.onCreate()
        AppContext.application = this
        // On the first launch the stored 0 becomes 1. It is written back at once so the next
        // process start counts on from it.
        AppContext.launches = PreferenceStore.get(packageName, "launchCount", 0) + 1
        PreferenceStore.put(packageName, "launchCount", AppContext.launches)
    }
}
