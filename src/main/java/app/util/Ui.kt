/*
 * Builds the app's drawables and colour lists, adjusts windows and system bars, and ties small
 * jobs to an activity's lifecycle. Every radius argument is in dp and is converted to pixels
 * through dpToPixel. runOnActivityStopped relies on ActivityLifecycleAdapter. runWithDelayedDialog
 * pairs a progress dialog from showProgressDialog with a coroutine in the activity's
 * lifecycleScope.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.mimevan.videomerger.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun createRoundedRectDrawable(color: Int, radiusDp: Float): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    // The radius argument is in dp and is converted to pixels here, so the corners look the same
    // on every density.
    cornerRadius = radiusDp.dpToPixel()
}

/** A left-to-right gradient of [colors] with corners of [radius] dp. */
fun createRoundedColorDrawable(colors: IntArray, radius: Float): GradientDrawable =
    GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply { cornerRadius = radius.dpToPixel() }

fun gradientOf(vararg colors: Int): IntArray = colors

/**
 * A flat colour: color2 defaults to color1, so the left-to-right gradient has one colour, with 8
 * dp corners.
 */
fun createGradientDrawable(fillColor: Int): GradientDrawable =
    GradientBuilder.createGradientDrawable(color1 = fillColor, radius = 8)

fun createGradient(startColor: Int, endColor: Int, mask: Drawable?): Drawable =
    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(startColor, endColor)).apply {
        cornerRadius = 12f.dpToPixel()
    }

/** Text or stroke colours: [normal], and [checked] for a checked or selected state. */
fun colorStateListOf(normal: Int, checked: Int) = ColorStateList(
    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_selected), intArrayOf()),
    intArrayOf(checked, checked, normal)
)

object GradientBuilder {
    fun create(color: Int): GradientDrawable = createRoundedRectDrawable(color, 8f)

    fun colorStateList(startColor: Int, endColor: Int): IntArray = intArrayOf(startColor, endColor)

    // Passing one colour gives a flat fill, because color2 defaults to it; the radius is in dp.
    fun createGradientDrawable(color1: Int, color2: Int = color1, radius: Int = 0): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(color1, color2)).apply {
            cornerRadius = radius.toFloat().dpToPixel()
        }

    /** The colour with its brightness shifted, so text in it stands out from the colour itself. */
    fun adjustColor(color: Int): Int = ColorUtils.adjustBrightness(color, 0.2f)
}

/** The drawable shrunk to [scale] of its size, centred in its bounds. */
fun Drawable.scaleDrawable(scale: Float): Drawable {
    // Half of the lost size goes on each side. For example, a 100 px wide drawable at scale 0.8
    // gets 10 px inset left and right.
    val insetX = (intrinsicWidth * (1 - scale) / 2).toInt()
    val insetY = (intrinsicHeight * (1 - scale) / 2).toInt()
    return InsetDrawable(this, insetX, insetY, insetX, insetY)
}

fun clipOutPath(canvas: Canvas, path: Path) {
    // Canvas.clipOutPath exists from API 26. Older versions reach the same clip with the
    // DIFFERENCE region op.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        canvas.clipOutPath(path)
    } else {
        @Suppress("DEPRECATION")
        canvas.clipPath(path, android.graphics.Region.Op.DIFFERENCE)
    }
}

fun TextView.setCompoundDrawablesSafely(
    left: Drawable? = null, top: Drawable? = null, right: Drawable? = null, bottom: Drawable? = null,
) {
    // setCompoundDrawables draws nothing for a drawable without bounds, so each non-null one is
    // sized to its intrinsic size first.
    listOf(left, top, right, bottom).forEach { it?.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight) }
    setCompoundDrawables(left, top, right, bottom)
}

fun View.applyStatusBarPadding() {
    // The platform's status_bar_height dimension is looked up by name. A zero id means it was not
    // found, and then the padding is left as it was.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    val height = if (id > 0) resources.getDimensionPixelSize(id) else 0
    // Adds to the current top padding rather than replacing it, so each call adds the height
    // again.
    setPadding(paddingLeft, paddingTop + height, paddingRight, paddingBottom)
}

fun makeStatusBarTransparent(activity: Activity) {
    activity.window.apply {
        // These flags let the content lay out under the status bar; with the transparent colour it
        // shows through. applyStatusBarPadding can then push views back below the bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        statusBarColor = Color.TRANSPARENT
    }
}

fun View.findActivity(): Activity? {
    var ctx: Context? = context
    // Views in dialogs or themed contexts hold wrappers around the activity, so the chain is
    // unwrapped until an Activity appears. Null means the chain ended without one, for example at
    // the application context.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

fun View.findFragmentActivity(): FragmentActivity? = findActivity() as? FragmentActivity

fun View.showKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun Activity.isActivityAlive() = !isFinishing && !isDestroyed

/** Blocks touches on the window while true. */
fun Activity.setTouchInterceptEnabled(enabled: Boolean) {
    // With this flag the window receives no touch events until it is cleared again.
    if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

/** Runs [block] once, at the activity's next stop. */
fun Activity.runOnActivityStopped(block: () -> Unit) {
    application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
        override fun onActivityStopped(activity: Activity) {
            // The application reports every activity's stops, so only this activity is matched.
            // Unregistering before block runs keeps it to a single call.
            if (activity === this@runOnActivityStopped) {
                activity.application.unregisterActivityLifecycleCallbacks(this)
                block()
            }
        }
    })
}

/** A progress dialog with [message]; it is not shown yet. */
fun Activity.createProgressDialog(message: String?, cancelable: Boolean): Dialog = Dialog(this).apply {
    setCancelable(cancelable)
    setContentView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        val padding = 20.dpToPxRounded()
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context))
        // The text gets left padding only, to separate it from the spinner; a null message leaves
        // just the spinner.
        if (message != null) addView(TextView(context).apply { text = message; setPadding(padding, 0, 0, 0) })
    })
}

/**
 * The dialog cannot be cancelled, so the user cannot dismiss it while work runs.
 */
fun Activity.showProgressDialog(): Dialog = createProgressDialog(getString(R.string.loading), false)

/** Runs [block] in the activity's scope; a progress dialog shows only if it takes long. */
fun FragmentActivity.runWithDelayedDialog(block: suspend () -> Unit): Job {
    // The dialog is built before the coroutine starts. It is shown and hidden only through
    // DelayedShow.
    val delayed = DelayedShow(showProgressDialog())
    return lifecycleScope.launch {
        delayed.show()
        try {
            block()
        } finally {
            // finally hides the dialog even when block throws or the job is cancelled, for example
            // when the activity's lifecycle ends.
            delayed.hide()
        }
    }
}
