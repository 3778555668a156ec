/*
 * Application class that initialises the ad SDK on the main thread in onCreate, then runs start-up
 * logging and maintenance in a background coroutine.
 */
package com.mimevan.videomerger

import app.analytics.EventLogger
import app.base.BaseApp
import com.library.ad.AdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.core.AppMaintenance
import app.sydetec.AdDayClickTracker

class MyApp : BaseApp() {
    override fun logEvent(event: String) = EventLogger.logEvent(event)

    override fun onCreate() {
        super.onCreate()
        AdManager.initSdk(this)
        performAsyncTask()
    }

    private fun performAsyncTask(): Job = CoroutineScope(Dispatchers.Default).launch {
        // These three calls run one after another on Dispatchers.Default, and the returned Job is
        // not kept.
        EventLogger.fetchAppInstanceId()
        AdDayClickTracker.logDayClicks()
        AppMaintenance.run()
    }
}
