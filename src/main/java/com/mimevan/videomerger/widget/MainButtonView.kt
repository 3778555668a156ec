/*
 * Text button clipped to 4 dp rounded corners. Inside a ConstraintLayout, it is sized so that
 * three buttons and four 16 dp gaps fill the screen width.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.withClip
import app.util.createGradient
import app.util.dpToPixel
import app.util.screenWidth

open class MainButtonView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val clipPath = Path()
    /**
     * Eight values: an x radius and a y radius for each of the four corners.
     */
    private val cornerRadii = FloatArray(8) { 4f.dpToPixel() }

    private val margin = 16f.dpToPixel()
    private val buttonCount = 3

    init {
        background = createGradient(Color.WHITE, 0xffeeeeee.toInt(), mask = null)
    }

    override fun draw(canvas: Canvas?) {
        // Clipping in draw rather than onDraw also trims the background to the rounded shape.
        canvas?.withClip(clipPath) {
            super.draw(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // 防组件大小不一致
        val margins = margin * (buttonCount + 1)
        // For example, with 16 dp at 3x density (48 px) and a 1080 px screen, margins is 192 and
        // the percent is (1 - 192/1080)/3, about 0.274.
        val widthPercent = (1 - (margins / screenWidth)) / buttonCount
        (layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            matchConstraintPercentWidth = widthPercent
            bottomMargin = margin.toInt()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The path is rebuilt on every size change so the clip matches the current bounds.
        clipPath.reset()
        clipPath.addRoundRect(
            0f, 0f, w.toFloat(), h.toFloat(),
            cornerRadii, Path.Direction.CCW
        )
    }
}
