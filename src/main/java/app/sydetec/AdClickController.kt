package app.sydetec

import android.app.Activity
import android.view.ViewGroup

/** The main screen's ad steps around its mode buttons and its banner. */
object AdClickController {
    /** Runs [block], the user's action, which an ad step never holds back. */
    fun runGuarded(activity: Activity, block: () -> Unit) {
        // block always runs at once, on the calling thread, whatever the activity.
        block()
    }

    fun prefetchAd() = BannerAdLoader.preloadBanner()

    fun showInContainer(container: ViewGroup) = BannerAdLoader.loadBanner(container)
}
