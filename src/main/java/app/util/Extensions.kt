package app.util

import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import app.core.AppContext
import com.mimevan.videomerger.R

/** Debug log: the parts are joined with spaces. */
fun logDebug(tag: String, vararg msg: Any?) {
    Log.d(tag, msg.joinToString(" "))
}

fun logError(tag: String, msg: String) {
    Log.e(tag, msg)
}

/** A lazy value for one thread: no locking. */
fun <T> lazyNone(init: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, init)

fun getCurrentTimeMillis(): Long = System.currentTimeMillis()

fun showToast(text: CharSequence) {
    Toast.makeText(AppContext.context, text, Toast.LENGTH_SHORT).show()
}

fun showFailureToast() = showToast(getString(R.string.operation_failure))

val Float.spToPixel: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, AppContext.context.resources.displayMetrics)
