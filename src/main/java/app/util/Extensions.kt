/*
 * Small helpers shared across the app: logging, toasts, unit conversion, screen size, coroutine
 * glue, URI checks and package queries. Each one reads its context from AppContext, so none of
 * them works before the application has set it.
 */
package app.util

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import app.core.AppContext
import com.mimevan.videomerger.R
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.math.roundToInt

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

fun showInfoToast() = showToast(getString(R.string.operation_success))

/**
 * Converts through dpToPixel and then rounds to the nearest pixel. For example, 20 dp at density
 * 2.625 gives 52.5, which rounds to 53.
 */
fun Int.dpToPxRounded(): Int = toFloat().dpToPixel().roundToInt()

fun Float.dpToPixel(): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, AppContext.context.resources.displayMetrics)

val screenWidth: Int get() = AppContext.context.resources.displayMetrics.widthPixels

fun getScreenHeight(): Int = AppContext.context.resources.displayMetrics.heightPixels

/**
 * Divides the pixel width by the density and truncates. For example, 1080 px at density 2.625
 * gives 411.4, which becomes 411 dp.
 */
fun getScreenWidthDp(): Int = (screenWidth / AppContext.context.resources.displayMetrics.density).toInt()

suspend fun <T> withIoContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

/** Runs [block] on the main thread, after what is already queued there. */
fun postTask(block: () -> Unit) {
    // A zero delay still queues the block behind the messages already waiting, rather than running
    // it inline.
    HandlerUtils.postDelayed(Runnable(block), 0)
}

fun <T> CancellableContinuation<T>.resumeSafely(value: T) {
    // isActive is false once the continuation has been resumed or cancelled. A callback that fires
    // twice therefore resumes it only once, where a second resume would throw.
    if (isActive) resume(value)
}

fun isFileUri(uri: Uri) = uri.scheme == ContentResolver.SCHEME_FILE

fun Uri.isContentUri() = scheme == ContentResolver.SCHEME_CONTENT

fun openUriInputStream(uri: Uri): InputStream? = AppContext.contentResolver().openInputStream(uri)

fun isNetworkConnected(): Boolean {
    val manager = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no network at all; the == true comparison turns that
    // into false.
    @Suppress("DEPRECATION")
    return manager.activeNetworkInfo?.isConnected == true
}

private fun packageInfo() = AppContext.context.packageManager.getPackageInfo(AppContext.context.packageName, 0)

fun getAppName(): String = AppContext.context.applicationInfo.loadLabel(AppContext.context.packageManager).toString()

@Suppress("DEPRECATION")
fun getVersionCode(): Int = packageInfo().versionCode

fun getFirstInstallTime(): Long = packageInfo().firstInstallTime

/**
 * getPackageInfo throws NameNotFoundException for an unknown package, which is read as not
 * installed.
 */
fun isPackageInstalled(packageName: String): Boolean = try {
    AppContext.context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/** A new instance through the no-argument constructor, or null when there is none. */
@Suppress("UNCHECKED_CAST")
fun <T> createInstance(clazz: Class<*>): T? = try {
    // Any failure gives null: no such constructor, no access, or a throwing constructor. The cast
    // to T is unchecked, so a wrong type only shows up where the caller uses the result.
    clazz.getDeclaredConstructor().newInstance() as T
} catch (e: Exception) {
    null
}
