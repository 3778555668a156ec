package app.core

import peldetor.initRemoteConfig

/** Start-up housekeeping that runs off the main thread once the app has started. */
object AppMaintenance {
    /**
     * Initialises remote config only. The caller chooses the thread.
     */
    fun run() {
        initRemoteConfig()
    }
}
