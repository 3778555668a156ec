/*
 * Opens other apps, store pages, the share chooser and the mail client through
 * startActivitySafely, which turns a missing handler into a false result instead of a crash. A
 * failed store or mail launch ends in the failure toast.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.core.AppContext
import com.mimevan.videomerger.R

/** Starts [intent]; false when nothing handles it. */
fun Context.startActivitySafely(intent: Intent, newTask: Boolean): Boolean = try {
    // A start from a plain Context rather than an Activity needs FLAG_ACTIVITY_NEW_TASK; the store
    // helpers and openApp pass context !is Activity for this.
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

fun onStartActivityFailed() = showFailureToast()

private fun storeIntent(packageName: String, query: String = "") =
    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName$query"))

/** Opens [packageName] when installed, else its store page with [referrer]. */
fun openApp(context: Context, packageName: String, referrer: String) {
    val launch = context.packageManager.getLaunchIntentForPackage(packageName)
    // A null launch intent means the package is not installed or has no launcher entry; that, or a
    // failed start, falls back to the store page.
    if (launch == null || !context.startActivitySafely(launch, context !is Activity)) {
        openPlayStoreWithUtm(context, packageName, referrer)
    }
}

fun openPlayStoreWithUtm(context: Context, packageName: String, campaign: String, refer: String = "") {
    // The referrer value is URL-encoded (%3D for =, %26 for &), so the store reads it as one
    // parameter. For example, campaign "menu" gives referrer=utm_source%3D<this
    // package>%26utm_campaign%3Dmenu.
    val query = "&referrer=utm_source%3D${context.packageName}%26utm_campaign%3D$campaign" +
            if (refer.isEmpty()) "" else "%26utm_content%3D$refer"
    if (!context.startActivitySafely(storeIntent(packageName, query), context !is Activity)) {
        onStartActivityFailed()
    }
}

/** This app's store page. */
fun openStoreListing(activity: Activity) {
    if (!activity.startActivitySafely(storeIntent(activity.packageName), false)) onStartActivityFailed()
}

fun shareText(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    AppContext.context.startActivitySafely(Intent.createChooser(send, null), true)
}

fun sendFeedbackEmail(activity: Activity) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)))
        .putExtra(Intent.EXTRA_SUBJECT, getAppName())
    if (!activity.startActivitySafely(intent, false)) onStartActivityFailed()
}
