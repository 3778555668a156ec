/*
 * Paints the view white below a downward curve along the top edge and leaves the sliver above the
 * curve unpainted.
 */
package com.mimevan.videomerger.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.util.clipOutPath

class MainBgView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The path is sized once, on first draw. For example, a 1000x2000 view puts the control point
     * at (500, 200), so the curve dips 100 px at mid-width.
     */
    private val path by lazy {
        Path().apply {
            moveTo(0f, 0f)
            quadTo(width / 2f, height / 10f, width.toFloat(), 0f)
            close()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.apply {
            save()
            clipOutPath(this, path)
            drawColor(Color.WHITE)
            restore()
        }
    }
}
