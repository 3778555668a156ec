package app.util

import android.app.Dialog
import android.view.View
import android.view.Window

/**
 * View或Dialog的延迟显示/隐藏, 避免加载很快时出现闪现.
 */
class DelayedShow(
    private val host: Any,
    private val minVisibleDuration: Long = 500,
    private val showDelay: Long = 400,
) {
    /**
     * Runs after the minimum visible time has passed; clears the posted flag so a later hide() can
     * post again.
     */
    private val hideRunnable = Runnable { delayHide() }

    /**
     * Runs once showDelay has passed, unless hide() came first and set dismissed.
     */
    private val showRunnable = Runnable { delayShow() }

    private var hidePosted = false
    private var showPosted = false
    private var dismissed = false
    /**
     * -1 means the host has not been shown since the last show() or hide, so hide() acts at once.
     */
    private var shownAt: Long = -1

    init {
        when (host) {
            is View -> {
                host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View?) {
                    }

                    override fun onViewDetachedFromWindow(view: View?) {
                        logDebug(NAME, "onViewDetachedFromWindow")
                        //View分离时移除还未执行的回调
                        removeCallbacks()
                    }

                })
            }

            is Dialog -> {
                //包装Window的回调, 以便在Dialog分离时移除回调
                val window = host.window
                // A dialog with no window gets no wrapper, so its pending callbacks are not
                // removed on detach.
                if (window != null) {
                    val callback = window.callback
                    // The original callback stays the delegate, so all other window events behave
                    // as before.
                    window.callback = WindowCallbackWrapper(callback)
                }

            }

            else -> throw IllegalArgumentException("参数host只允许View或者Dialog")
        }
    }

    private fun delayHide() {
        hidePosted = false
        shownAt = -1L
        logDebug(NAME, "delayedHide")
        hideHost()
    }

    private fun delayShow() {
        showPosted = false
        logDebug(NAME, "delayedShow dismissed=$dismissed")
        // hide() may run between posting and running; dismissed stops a late show.
        if (!dismissed) {
            shownAt = System.currentTimeMillis()
            showHost()
        }
    }

    private fun hideHost() {
        logDebug(NAME, "hideHost")
        when (host) {
            is View -> host.visibility = View.GONE
            is Dialog -> host.dismiss()
        }
    }

    private fun removeCallbacks() {
        HandlerUtils.removeCallbacks(hideRunnable)
        HandlerUtils.removeCallbacks(showRunnable)
        // Nothing is posted any more, so a later show() or hide() can post again.
        hidePosted = false
        showPosted = false
        logDebug(NAME, "removeCallbacks")
    }

    private fun showHost() {
        logDebug(NAME, "showHost")
        when (host) {
            is View -> host.visibility = View.VISIBLE
            is Dialog -> host.show()
        }
    }

    /**
     * Check for a prior call to show() and if not make sure that the host
     * has been visible for a minimum amount of time.
     * 检查host可见时间是否超过指定值, 如果超过了指定值, 则直接关闭;
     * 否则计算距离最小可见时间的差, 延迟隐藏;
     * 如果已经post了延迟隐藏, 则不再重复post
     */
    @Synchronized
    fun hide() {
        logDebug(NAME, "hide()")

        //如果在隐藏前一直没有显示过, 则显示的runnable一直会post, 此处可以取消显示
        dismissed = true
        HandlerUtils.removeCallbacks(showRunnable)
        showPosted = false

        // With shownAt of -1 this value is huge, but the -1 check below covers that case anyway.
        val diff: Long = System.currentTimeMillis() - shownAt
        // Example: shown 200 ms ago with a 500 ms minimum gives a delayed hide in 300 ms.
        val shouldHide = diff >= minVisibleDuration || shownAt == -1L
        logDebug(NAME, "hide() shouldHide=$shouldHide diff=$diff postedHide=$hidePosted")
        if (shouldHide) {
            hideHost()
        } else if (!hidePosted) {
            HandlerUtils.postDelayed(hideRunnable, minVisibleDuration - diff)
            hidePosted = true
        }
    }

    /**
     * Show the host in the delayShow() call. If a delayShow is already
     * posted as a Runnable, we still want to wait for the duration of the
     * delay before showing the host (as the Runnable could have been posted
     * some time ago). Conversely, if there is no Runnable posted, we want
     * to delayShow the host.
     */
    @Synchronized
    fun show() {
        // Resets the visible time so an earlier show does not count toward the minimum duration.
        shownAt = -1L
        dismissed = false
        // A new show cancels a pending hide, so the host is not hidden just after it is shown
        // again.
        HandlerUtils.removeCallbacks(hideRunnable)
        hidePosted = false
        // An already posted show keeps its original delay rather than restarting it.
        if (!showPosted) {
            HandlerUtils.postDelayed(showRunnable, showDelay)
            showPosted = true
        }
    }

    private inner class WindowCallbackWrapper(private val delegate: Window.Callback) : Window.Callback by delegate {
        override fun onDetachedFromWindow() {
            delegate.onDetachedFromWindow()
            logDebug(NAME, "onDetachedFromWindow")
            //Dialog分离时移除还未执行的回调
            removeCallbacks()
        }

    }

    companion object {
        private const val NAME = "DelayedShow"
    }
}
