/*
 * Inflates a layout using this group to build its layout params, without attaching the view to the
 * group.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun ViewGroup.getItemView(
    @LayoutRes layoutResId: Int
): View = LayoutInflater.from(context).inflate(layoutResId, this, false)
