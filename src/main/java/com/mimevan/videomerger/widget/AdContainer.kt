/*
 * Vertical LinearLayout that calls refresh each time its window regains focus, so every return to
 * the screen triggers it again.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class AdContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) refresh()
    }

    private fun refresh() {
    }
}
