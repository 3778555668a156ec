package com.library.ad

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.base.BaseActivity

/**
 * Process-wide holder for the activity that ads attach to. It keeps one host at a time.
 */
internal object AdHost : LifecycleEventObserver {
    private var host: BaseActivity? = null

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only the current host's ON_DESTROY clears it; an older host's leaves a newer one set.
        if(event == Lifecycle.Event.ON_DESTROY && source === host) {
            host = null
        }
    }

    fun getHost(): BaseActivity? {
        return host
    }

    fun setHost(host: BaseActivity) {
        // The observer is registered only when the host changes, so repeating setup with the same
        // activity adds no duplicate observer.
        if(this@AdHost.host != host) {
            this@AdHost.host = host
            host.lifecycle.addObserver(this@AdHost)
        }
    }
}
