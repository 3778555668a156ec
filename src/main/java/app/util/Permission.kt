/*
 * Checks runtime permissions against the app context; allGranted stops at the first denied
 * permission.
 */
package app.util

import android.content.pm.PackageManager
import androidx.core.content.PermissionChecker
import app.core.AppContext

fun isGranted(permission: String) =
    PermissionChecker.checkSelfPermission(AppContext.context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * An empty array returns true because no permission is found denied.
 */
fun allGranted(permissions: Array<String>): Boolean {
    for (permission in permissions) {
        if (!isGranted(permission)) {
            return false
        }
    }
    return true
}
