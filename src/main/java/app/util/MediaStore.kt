package app.util

import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import androidx.fragment.app.FragmentActivity
import app.core.AppContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Deletes the media store item [uri] (its row and its file) and passes whether it went. Where the
 * platform asks the user's consent first, it is asked through [PermissionHelper.launchIntentSender]
 * and the delete is tried again once given.
 */
suspend fun deleteMediaItem(uri: Uri, activity: FragmentActivity, callback: suspend (Boolean) -> Unit) {
    val resolver = AppContext.contentResolver()
    val deleted = try {
        resolver.delete(uri, null, null) > 0
    } catch (e: SecurityException) {
        // Only a RecoverableSecurityException, from Q on, can be resolved by the user. Any other
        // security error reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
            val sender = e.userAction.actionIntent.intentSender
            // Suspends until the consent screen returns. Cancelling the coroutine ends the wait.
            val granted = suspendCancellableCoroutine<Boolean> { continuation ->
                PermissionHelper.launchIntentSender(activity, sender) { code, _ ->
                    continuation.resumeSafely(code == Activity.RESULT_OK)
                }
            }
            // Refused consent gives false without a second delete.
            granted && resolver.delete(uri, null, null) > 0
        } else {
            false
        }
    }
    callback(deleted)
}
