/*
 * Thumbnail image that can draw a play icon centred over its content. The icon, the Glide options
 * and a rounded background drawable live in the companion and are shared by all instances.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.mimevan.videomerger.R
import com.bumptech.glide.load.MultiTransformation
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.scaleDrawable
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class ThumbnailView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {

    companion object {
        private val playIcon = R.drawable.ic_play
            .getDrawableCompat()
            .scaleDrawable(0.8f)

        /**
         * Icon size after the 0.8 scale, used only to centre the icon.
         */
        private val iconWidth = playIcon.intrinsicWidth * 0.8f
        private val iconHeight = playIcon.intrinsicHeight * 0.8f

        private val transitionOptions: BitmapTransitionOptions = BitmapTransitionOptions().crossFade()

        /**
         * Applied in order: centre-crop to the target, then round the corners by 4 dp.
         */
        private val transformation = MultiTransformation(
            listOf(
                CenterCrop(),
                RoundedCorners(4.dpToPxRounded())
            )
        )

        private val thumbnailCompatBg = createRoundedRectDrawable(getColorCompat(R.color.colorPrimary), 4f)
    }

    /**
     * Read only in onDraw, so a change shows on the next redraw.
     */
    var showPlayIcon: Boolean = true

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (showPlayIcon) {
            canvas?.apply {
                save()
                // Centres the icon: a 200x120 view with a 100x100 intrinsic icon (80x80 after
                // scaling) shifts it by (60, 20).
                translate((width - iconWidth) / 2, (height - iconHeight) / 2)
                playIcon.draw(this)
                restore()
            }
        }
    }
}
