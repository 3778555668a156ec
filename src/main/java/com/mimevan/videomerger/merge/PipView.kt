package com.mimevan.videomerger.merge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.util.dpToPixel
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The picture-in-picture editor over the background clip: the small clip's frame, which is moved
 * by dragging it and resized by its corner handle. Each change reports the frame as a crop rect in
 * the background clip's pixels. Taps report a [ClickTarget]: on the frame or outside it (replace
 * that clip), or on an audio mark (mute that clip): the frame's top-left corner for the small
 * clip, the view's bottom-left corner for the background.
 */
class PipView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    sealed class ClickTarget {
        /** [first]: the small clip's audio; else the background's. */
        data class ToggleAudio(val first: Boolean) : ClickTarget()

        /** [first]: the small clip; else the background. */
        data class PreviewVideo(val first: Boolean) : ClickTarget()
    }

    /**
     * The frame is in view pixels. Crop rects are these coordinates multiplied by pixelScale.
     */
    private val frame = RectF()
    private var pixelScale = 1f
    /**
     * Height over width of the small clip, 9/16 until a source gives its size.
     */
    private var aspect = 9f / 16f
    private var cover: Bitmap? = null
    private var onCrop: ((RectF) -> Unit)? = null
    private var listener: ((ClickTarget) -> Unit)? = null

    private val handleRadius = 12f.dpToPixel()
    private val markSize = 24f.dpToPixel()
    private val minSize = 48f.dpToPixel()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5C6BC0.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f.dpToPixel()
        color = Color.WHITE
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC107.toInt() }
    private val audioPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF13A36E.toInt() }

    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var resizing = false
    private val startFrame = RectF()

    fun setOnClickedListener(listener: (ClickTarget) -> Unit) {
        this.listener = listener
    }

    /**
     * The view shows a background of [width]×[height] px, [scale] background pixels to a view
     * pixel. The frame starts a third as wide as the view, centred.
     */
    fun setup(width: Int, height: Int, scale: Float, onCrop: (RectF) -> Unit) {
        pixelScale = scale
        this.onCrop = onCrop
        // For example, a 1080 by 1920 view gives a frame 360 wide and 202.5 tall at 9/16, centred.
        // The height never exceeds the view's.
        val w = width / 3f
        val h = min(w * aspect, height.toFloat())
        frame.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        reportCrop()
    }

    /** The small clip: its cover is drawn in the frame, whose height follows its aspect. */
    fun setPreviewSource(entity: BaseMergerActivity.MergeEntity) {
        cover = entity.videoCover
        val size = entity.entity.thumbSize
        // A thumbnail with a zero side keeps the previous aspect.
        if (size.width > 0 && size.height > 0) {
            aspect = size.height.toFloat() / size.width
            val centerY = frame.centerY()
            val h = frame.width() * aspect
            frame.top = centerY - h / 2
            frame.bottom = centerY + h / 2
            keepInside()
            reportCrop()
        }
        invalidate()
    }

    private fun keepInside() {
        // Before layout the view has no size, so nothing is clamped.
        if (width == 0 || height == 0) return
        // The frame is only shifted, never shrunk, so a frame larger than the view still sticks
        // out on one side.
        val dx = when {
            frame.left < 0 -> -frame.left
            frame.right > width -> width - frame.right
            else -> 0f
        }
        val dy = when {
            frame.top < 0 -> -frame.top
            frame.bottom > height -> height - frame.bottom
            else -> 0f
        }
        frame.offset(dx, dy)
    }

    private fun reportCrop() {
        // For example, at scale 2 a frame whose top-left is at 100,50 gives a crop starting at
        // 200,100.
        onCrop?.invoke(RectF(frame.left * pixelScale, frame.top * pixelScale, frame.right * pixelScale, frame.bottom * pixelScale))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = cover
        if (bitmap != null) canvas.drawBitmap(bitmap, null, frame, null) else canvas.drawRect(frame, fillPaint)
        canvas.drawRect(frame, borderPaint)
        canvas.drawCircle(frame.right, frame.bottom, handleRadius, handlePaint)
        canvas.drawRect(frame.left, frame.top, frame.left + markSize, frame.top + markSize, audioPaint)
        canvas.drawRect(0f, height - markSize, markSize, height.toFloat(), audioPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                moved = false
                startFrame.set(frame)
                // The handle's hit area is a square four radii wide around the bottom-right
                // corner. A touch there resizes rather than drags.
                resizing = abs(event.x - frame.right) <= handleRadius * 2 && abs(event.y - frame.bottom) <= handleRadius * 2
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // Within the touch slop the gesture still counts as a tap.
                if (!moved && abs(dx) < touchSlop && abs(dy) < touchSlop) return true
                moved = true
                if (resizing) {
                    // Width is capped so the right and bottom edges stay inside the view, and
                    // floored at minSize. The top-left corner stays fixed.
                    val maxWidth = min(width - startFrame.left, (height - startFrame.top) / aspect)
                    val w = max(minSize, min(startFrame.width() + dx, maxWidth))
                    frame.set(startFrame.left, startFrame.top, startFrame.left + w, startFrame.top + w * aspect)
                } else if (startFrame.contains(downX, downY)) {
                    frame.set(startFrame)
                    frame.offset(dx, dy)
                    keepInside()
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // A drag reports the crop once, on release, not on each move.
                if (moved) reportCrop() else listener?.invoke(targetAt(event.x, event.y))
            }
        }
        return true
    }

    private fun targetAt(x: Float, y: Float): ClickTarget = when {
        // Order matters: the small clip's audio mark lies inside the frame, so it is tested before
        // the frame itself.
        x in frame.left..frame.left + markSize && y in frame.top..frame.top + markSize -> ClickTarget.ToggleAudio(true)
        x <= markSize && y >= height - markSize -> ClickTarget.ToggleAudio(false)
        frame.contains(x, y) -> ClickTarget.PreviewVideo(true)
        else -> ClickTarget.PreviewVideo(false)
    }
}
