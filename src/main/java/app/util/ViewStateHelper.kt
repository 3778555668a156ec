package app.util

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup

/** Animates or refreshes a layout after its views' state has changed. */
object ViewStateHelper {
    /** The container's next layout change is animated. */
    fun beginTransition(container: ViewGroup) = TransitionManager.beginDelayedTransition(container)

    /**
     * Same as beginTransition: it animates the next change and does not itself redraw.
     */
    fun refresh(container: ViewGroup) = beginTransition(container)

    /** Lays out and redraws [view] with its new state. */
    fun refreshView(view: View) {
        view.requestLayout()
        view.invalidate()
    }
}
