/*
 * Shows at most one prompt per resume on the main screen, chosen in order: the rate guide, then a
 * self ad for non-VIP users, otherwise only a toolbar refresh. A companion-level tri-state flag
 * shared by all instances arms it. The flag is null until checkShow sets it true, becomes the
 * negation of the show call's result, and resets to null on destroy. Cancel callbacks refresh the
 * toolbar at once, while confirm or click callbacks set pendingRefresh so the next resume
 * refreshes it.
 */
package com.mimevan.videomerger.main

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.core.AppContext
import app.billing.Billing
import app.ads.AdConfig
import app.analytics.EventLogger
import app.rate.RateGuide
import app.alranor.AlraNor
import app.util.logDebug

class MainDialogManager(
    private val host: MainActivity,
) : LifecycleEventObserver {

    companion object {
        private const val TAG = "MainDialogManager"
        /**
         * checkShow only turns null into true, so a false flag is not re-armed until ON_DESTROY
         * resets it.
         */
        private var shouldShowDialog: Boolean? = null

        fun attach(host: MainActivity) {
            val listener = MainDialogManager(host)
            // The observer removes itself on ON_DESTROY, so each attach lasts for one activity
            // instance.
            host.lifecycle.addObserver(listener)
        }

        fun checkShow() {
            if (shouldShowDialog == null) {
                shouldShowDialog = true
            }
            logDebug(TAG, "shouldCheckShow() shouldShowDialog=$shouldShowDialog")
        }
    }

    private var pendingRefresh = false

    // Rate prompt first, then the self ad for non-VIP users.
    private fun showDialogIfNeeded() {
        if (!RateGuide.hasPrompted()) {
            // A true result from the show call stops further attempts. A false result keeps the
            // flag true, so the next resume tries again.
            shouldShowDialog =
                !RateGuide.showRateGuide(host, AdConfig.rateGuideTitle(), rateListener)
        } else if (!Billing.isVip()) {
            shouldShowDialog = !AlraNor.show(
                host,
                alraNorListener,
                AlraNor.parseConfig(AdConfig.alraNorConfig()),
            )
        } else {
            // The flag is left true here, so a VIP user who was already prompted gets a toolbar
            // refresh on every resume.
            host.refreshToolbar()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                shouldShowDialog = null
                host.lifecycle.removeObserver(this)
            }

            Lifecycle.Event.ON_RESUME -> {
                // While the flag is true, pendingRefresh is not consumed on that resume.
                if (shouldShowDialog == true) {
                    showDialogIfNeeded()
                } else if (pendingRefresh) {
                    pendingRefresh = false
                    host.refreshToolbar()
                }
            }

            else -> {}
        }
    }

    private val rateListener = object : RateGuide.RateListener {
        override fun onRated() {
            AppContext.logEvent("Confirm Rate")
            // The refresh is deferred to the next ON_RESUME, unlike onCancel, which refreshes
            // immediately.
            pendingRefresh = true
        }

        override fun onCancel() {
            AppContext.logEvent("Cancel Rate")
            host.refreshToolbar()
        }

        override fun onShown() {
            AppContext.logEvent("Show Rate Guide")
        }
    }

    private val alraNorListener = object : AlraNor.AlraNorListener {
        override fun onAction() {
            EventLogger.logEvent("Click Main Self Ad")
            pendingRefresh = true
        }

        override fun onCancel() {
            EventLogger.logEvent("Cancel Main Self Ad")
            host.refreshToolbar()
        }

        override fun onDisplayed() {
            EventLogger.logEvent("Show Main Self Ad")
        }
    }
}
