/*
 * Builds the ad badge: a new one-layer drawable on each call, pinned to the top-end corner at 20
 * by 18 dp.
 */
package com.mimevan.videomerger.widget

import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import com.mimevan.videomerger.R
import app.util.dpToPxRounded
import app.util.getDrawableCompat

internal object AdIconFactory {

    fun create(): LayerDrawable {
        // mutate stops changes to this copy from reaching other users of the same resource.
        return LayerDrawable(arrayOf(R.drawable.ad_flag.getDrawableCompat().mutate())).apply {
            setLayerGravity(0, Gravity.TOP or Gravity.END)
            setLayerSize(0, 20.dpToPxRounded(), 18.dpToPxRounded())
        }
    }
}
