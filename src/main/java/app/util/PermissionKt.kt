package app.util

import android.content.pm.PackageManager
import androidx.core.content.b_2
import app.core.AppContext

/**
 * Checked against the application context, not an activity.
 */
fun isGranted(permission: String) =
    b_2.c(AppContext.context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * An empty array returns true.
 */
fun allGranted(permissions: Array<String>): Boolean {
    for (permission in permissions) {
        if (!isGranted(permission)) {
            return false
        }
    }
    return true
}
