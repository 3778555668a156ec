/*
 * Image view whose content is clipped to a rounded rectangle with 4 dp corners; the path is
 * rebuilt whenever the size changes.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.withClip
import app.util.dpToPixel

class RoundedImageView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {

    private val clipPath = Path()
    private val cornerRadii = FloatArray(8) { 4f.dpToPixel() }

    override fun onDraw(canvas: Canvas?) {
        // Because only onDraw is clipped, the background stays square and only the image content
        // is rounded.
        canvas?.withClip(clipPath) {
            super.onDraw(this)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        clipPath.reset()
        clipPath.addRoundRect(
            0f, 0f, w.toFloat(), h.toFloat(),
            cornerRadii, Path.Direction.CCW
        )
    }
}
