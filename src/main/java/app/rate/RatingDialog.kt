/*
 * Shows the older-style rating dialog with a rate button and a later button, shaking its window
 * with a short rotation animation each time it is shown. A click reports onRated or onCancel to
 * the listener before dismissing. Every dismissal passes this dialog to dismissCallback.
 */
package app.rate

import com.mimevan.videomerger.R
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.core.BaseDialog
import app.rate.RateGuide.RateListener
import app.util.GradientBuilder
import app.util.KeyframeUtils
import app.util.getAppName
import app.util.getColor
import app.util.getResourceId
import app.util.getStringFormatted
import app.util.lazyNone

class RatingDialog : BaseDialog, View.OnClickListener {
    /**
     * Created on first access, which happens in onBeforeShow, from whatever decor view the window
     * has at that moment.
     */
    private val animatorLazy = lazyNone { createRotationAnimator(window?.decorView) }
    private val animator by animatorLazy

    private val listener: RateListener?
    private val dismissCallback: ((Dialog) -> Unit)?
    private val activity: Activity

    constructor(host: Activity, listener: RateListener?, dismissCallback: ((Dialog) -> Unit)?) : super(host) {
        this.activity = host
        this.listener = listener
        this.dismissCallback = dismissCallback
    }

    private fun createRotationAnimator(target: View?): Animator {
        val frameCount = 39
        val fromDegrees = 0f
        val toDegrees = 2f
        // The lambda yields 0 on even frames and a shrinking angle with alternating sign on odd
        // frames; with 39 frames from 0 to 2 degrees, frame 1 gives -2*38/39 ≈ -1.95, frame 3
        // gives 2*36/39 ≈ 1.85, and frame 5 about -1.74.
        val holders = KeyframeUtils.createKeyframes(frameCount, fromDegrees, toDegrees) { frame, frameCount, from, to ->
            var deg = from + (to - from) * (frameCount - frame) * 1f / frameCount
            if (frame % 2 == 0) {
                deg = 0f
            } else if ((frame - 1) % 4 == 0) {
                deg = -deg
            }
            deg
        }
        return ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofKeyframe(View.ROTATION, *holders)
        ).apply {
            interpolator = null// uniformly
            duration = 1200
        }
    }

    protected override fun onBeforeShow(): Boolean {
        // A still-running animation from an earlier show is left running rather than restarted.
        if (!animator.isRunning) {
            animator.start()
        }
        return false
    }

    /**
     * Any click other than the rate button, which here means the later button, is reported as a
     * cancel, and both paths dismiss.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.rate_button) {
            RateGuide.openAppStore(activity)
            listener?.onRated()
        } else {
            listener?.onCancel()
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.rating_dialog)
        val laterButton = findViewById<TextView>(R.id.later_button)
        laterButton.setOnClickListener(this)

        // Uses the app's "colorPrimary" color resource when getResourceId finds one (a nonzero
        // id), otherwise the fixed fallback color, and the rate button's text color is derived
        // from it through adjustColor.
        val color = getResourceId("colorPrimary", "color").takeIf { it != 0 }?.let { getColor(it) } ?: 0xff008577.toInt()
        val rateButton = findViewById<TextView>(R.id.rate_button)

        rateButton.setTextColor(GradientBuilder.adjustColor(color))
        rateButton.setOnClickListener(this)

        val description = findViewById<TextView>(R.id.description)
        description.text = getStringFormatted(R.string.rating_description, getAppName())

        // onShown fires when the content view is created.
        listener?.onShown()
    }

    protected override fun shouldBlockDismiss(): Boolean {
        return false
    }

    override fun onDismiss(dialog: DialogInterface) {
        dismissCallback?.invoke(this)
    }
}
