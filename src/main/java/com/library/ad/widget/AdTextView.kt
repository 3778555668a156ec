package com.library.ad.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import app.util.logDebug

internal class AdTextView(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatTextView(context, attrs) {

    private val linkBounds = RectF()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Line bounds are in text-area coordinates, so the touch is moved past padding and scroll.
        val x = event.x - totalPaddingLeft + scrollX
        val y = event.y - totalPaddingTop + scrollY
        // Before layout there are no line bounds, so the default handling applies. Only a gesture's
        // first touch is checked; the rest of an accepted gesture, release and cancel included,
        // always reaches the default handling.
        val layout = layout ?: return super.onTouchEvent(event)
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return super.onTouchEvent(event)
        (0..<layout.lineCount).forEach { i ->
            val lineLeft = layout.getLineLeft(i)
            val lineTop = layout.getLineTop(i)
            val lineRight = layout.getLineRight(i)
            val lineBottom = layout.getLineBottom(i)
            linkBounds.set(
                lineLeft,
                lineTop.toFloat(),
                lineRight,
                lineBottom.toFloat()
            )
            // Only touches inside a line's drawn text area are handled. Touches in empty space
            // return false, so the event passes to views underneath.
            if (linkBounds.contains(x, y)) {
                return super.onTouchEvent(event)
            }
        }
        logDebug("AdTextView", "收到点击事件,但点击位置无内容")
        return false
    }
}
