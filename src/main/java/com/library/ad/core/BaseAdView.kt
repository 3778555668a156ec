/*
 * Hosts an ad inside a wrapper view and reports what happens to it. `show` stores the key and
 * data, adds a new `AdContainer` to the parent and optionally centers it. It then passes the
 * container to the subclass's `bindAd`. The container reads the outer `key` and `data` whenever
 * its callbacks fire, so `show` must run before those callbacks mean anything. From then on it
 * sends a single show event once it is on screen, forwards the hosting activity's resume, pause
 * and destroy to the `on*Ad` hooks, and clears itself on focus when `hideFlag` says so.
 */
package com.library.ad.core

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ad.loader.AdEventHandler
import app.util.findFragmentActivity
import app.util.getColor
import app.util.getScreenHeight
import com.mimevan.videomerger.R.color as AdColors
import com.mimevan.videomerger.R.id as AdIds

abstract class BaseAdView<AdData> {

    companion object {
        /**
         * Checked each time a container gains window focus. When it returns true, the container
         * drops its children and becomes GONE. While it is null, nothing is hidden. Only this
         * class can assign it.
         */
        var hideFlag: (() -> Boolean)? = null
            private set
    }

    /**
     * Set only by `show`. Container callbacks read the current value, so a later `show` on the
     * same instance changes what earlier containers pass to the hooks.
     */
    var data: AdData? = null
        private set
    var key: String? = null
        private set

    /**
     * The container is null when `show` received no parent. The Boolean returned here becomes the
     * return value of `show`.
     */
    protected abstract fun bindAd(container: ViewGroup?, data: AdData, frameConfig: FrameConfig?): Boolean

    protected open fun onResumeAd(data: AdData?) {}
    protected open fun onPauseAd(data: AdData?) {}
    /**
     * Runs on the hosting activity's ON_DESTROY and sends the close event for the current key.
     * Overrides that skip super send no close event.
     */
    protected open fun onDestroyAd(data: AdData?) {
        AdEventHandler.sendClose(key)
    }

    protected open fun onWindowFocus(hasFocus: Boolean, data: AdData?) {}

    /**
     * Returns `centerContent`, which is true, so by default the container wraps its content and is
     * centered.
     */
    protected open fun shouldCenter(): Boolean {
        return centerContent
    }

    fun onKeyChange(key: String?) {

    }

    /**
     * Key and data are assigned first because the container created below reads them from its
     * callbacks.
     */
    open fun show(
        parent: ViewGroup?,
        key: String,
        data: AdData,
        frameConfig: FrameConfig?,
    ): Boolean {
        this.key = key
        this.data = data
        val adContainer: AdContainer? = if (parent != null) {
            AdContainer(parent.context)
                .also {
                    // Stores this instance on the parent under `adViewTag`, so code that only has
                    // the parent can reach it.
                    parent.setTag(AdIds.adViewTag, this)
                    parent.addView(it)
                    // The layout params exist only after `addView`. A FrameLayout parent centers
                    // this child through its gravity. A LinearLayout parent gets gravity on
                    // itself. Any other parent only gets wrap_content.
                    if (shouldCenter()) {
                        val layoutParams = it.layoutParams
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        if (layoutParams is FrameLayout.LayoutParams) {
                            layoutParams.gravity = Gravity.CENTER
                        } else if (parent is LinearLayout) {
                            parent.gravity = Gravity.CENTER
                        }
                    }
                }
        } else {
            // With no parent, nothing is tagged or observed, and `bindAd` receives null.
            null
        }
        return bindAd(adContainer, data, frameConfig)
    }

    /**
     * Called only from `checkOnScreen`, on the check that first sets `laidOut`.
     */
    private fun logKey() {
        AdEventHandler.sendShow(key)
    }

    private inner class AdContainer(
        context: Context,
        attrs: AttributeSet? = null,
    ) : FrameLayout(context, attrs) {

        private var laidOut = false

        init {
            // Removes itself after its first call, so the check runs once after the first layout.
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    checkOnScreen()
                    removeOnLayoutChangeListener(this)
                }
            })
            // Stays registered until a check finds the container on screen. Each scroll re-tests
            // visibility until then.
            viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    checkOnScreen()
                    if (laidOut) {
                        viewTreeObserver.removeOnScrollChangedListener(this)
                    }
                }
            })
            // If no activity is found, the lifecycle hooks never run for this container.
            val activity = findFragmentActivity()
            activity?.lifecycle?.addObserver(LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        onResumeAd(data)
                    }

                    Lifecycle.Event.ON_PAUSE -> {
                        onPauseAd(data)
                    }

                    Lifecycle.Event.ON_DESTROY -> {
                        onDestroyAd(data)
                    }

                    else -> {}
                }
            })
        }

        fun checkOnScreen() {
            if (laidOut) return
            val pos = intArrayOf(0, 0)
            // Example with screen height 2000 and container height 300: a top at 1900 counts as on
            // screen, while a top at -320 gives -20, which is not above 0, so it does not.
            getLocationOnScreen(pos)
            // laidOut becomes true only once part of the container is on screen, so checks keep
            // running until it scrolls into view. The show event is sent once, by the check that
            // sets laidOut.
            laidOut = pos[1] < getScreenHeight() && pos[1] + height > 0
            if (laidOut) logKey()
        }

        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            onWindowFocus(hasWindowFocus, data)
            // The subclass hook runs before the hide check. Hiding happens only on gaining focus
            // while the container still has children.
            if (hasWindowFocus && childCount > 0 && hideFlag?.invoke() == true) {
                removeAllViews()
                visibility = GONE
            }
        }
    }

    /**
     * Defaults are a 2×2 dp frame in the `adFrame` color with no corner radius. `show` passes the
     * config through to `bindAd` unchanged.
     */
    data class FrameConfig(
        val frameSizeDp: Pair<Int, Int> = Pair(2, 2),
        val frameColor: Int = getColor(AdColors.adFrame),
        val frameRadius: Int = 0,
    )

    private val centerContent = true
}
