/*
 * Wraps the AndroidX Activity Result API so callers get plain callbacks for starting an activity,
 * starting an IntentSender and requesting runtime permissions. Each public launch goes through
 * registerForResult, which registers a fresh launcher on the activity's ActivityResultRegistry,
 * marks the decor view when a result arrives and unregisters the launcher at ON_DESTROY.
 * requestPermissionsOrElse is built on requestPermissions. It skips the request when allGranted
 * already holds. For denials it chooses between onDenied, onRationale and a trip to the app's
 * settings page, and it checks allGranted again when the user comes back.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.core.AppContext
import com.mimevan.videomerger.R

/**
 * 权限请求辅助类.
 *
 * 提供启动 Activity 获取结果、运行时权限申请的便捷方法，并在需要时引导用户前往系统设置. 使用时，只需提供回调，
 * 无需管理权限申请流程，例如 intentForResult： [launchForResult]
 */
object PermissionHelper {

    /**
     * 启动 Activity 并回调结果.
     *
     * ```
     * launchForResult(
     *     this,
     *     intent
     * ) { resultCode, result ->
     * }
     * ```
     */
    fun launchForResult(
        activity: FragmentActivity,
        intent: Intent,
        callback: (Int, Intent?) -> Unit
    ) {
        // A new launcher is registered on each call, so repeated calls each add a registry entry
        // and a lifecycle observer that last until the activity is destroyed.
        val launcher = registerForResult(
            activity,
            ActivityResultContracts.StartActivityForResult()
        ) { activityResult -> deliverIntentResult(callback, activityResult) }
        try {
            launcher.launch(intent)
        } catch (e: Exception) {
            // If launch throws, the caller is still called back, with the result reported as a
            // cancel with no data.
            callback(Activity.RESULT_CANCELED, null)
        }
    }


    private fun deliverIntentResult(
        callback: (Int, Intent?) -> Unit,
        activityResult: ActivityResult
    ) = callback(activityResult.resultCode, activityResult.data)

    /**
     * 直接跳转APP设置页
     *
     * 需要 [FragmentActivity] 的原因主要方便对 activity 的 [androidx.lifecycle.Lifecycle.Event.ON_STOP] 和 [androidx.lifecycle.Lifecycle.Event.ON_DESTROY] 进行监听
     */
    fun openAppSettings(activity: FragmentActivity, callback: () -> Unit) {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Targets this app's own details page through a package: URI built from the
            // application package name.
            data = Uri.parse("package:${AppContext.get().packageName}")
        }
        // The result code and data from the settings screen are ignored; the callback only signals
        // that the user came back.
        launchForResult(activity, intent) { _, _ -> callback() }
    }

    /**
     * 启动 [IntentSender] 并回调结果
     */
    fun launchIntentSender(
        activity: FragmentActivity,
        intentSender: IntentSender,
        activityOptionsCompat: ActivityOptionsCompat? = null,
        callback: (Int, Intent?) -> Unit
    ) {
        val launcher = registerForResult(
            activity,
            ActivityResultContracts.StartIntentSenderForResult()
        ) { activityResult -> deliverSenderResult(callback, activityResult) }
        val request = IntentSenderRequest.Builder(intentSender).build()
        try {
            launcher.launch(
                request,
                activityOptionsCompat
            )
        } catch (e: Exception) {
            callback(Activity.RESULT_CANCELED, null)
        }
    }

    private fun deliverSenderResult(
        callback: (Int, Intent?) -> Unit,
        activityResult: ActivityResult
    ) {
        callback(activityResult.resultCode, activityResult.data)
    }

    fun <I, O> registerForResult(
        activity: FragmentActivity,
        contracts: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val rootView: View? = activity.window?.decorView

        fun onResultDelivered(result: O) {
            // The marker is set before the caller's callback runs, so code inside that callback
            // already sees it as true.
            rootView?.setTag(R.id.tag_activity_result, true)
            callback.onActivityResult(result)
        }

        // Registering directly on the registry, rather than through registerForActivityResult,
        // does not depend on the lifecycle state at call time. For that reason the key must be
        // unique and the launcher must be unregistered by hand. The key joins the activity class
        // name and the current time in milliseconds.
        val launcher = activity.activityResultRegistry.register(
            "${activity::class.java.simpleName}_${System.currentTimeMillis()}",
            contracts, ::onResultDelivered
        )
        fun onLifecycleEvent(source: LifecycleOwner, event: Event) {
            when (event) {
                // ON_STOP clears the marker, and ON_DESTROY releases the registry entry to match
                // the manual registration above.
                Event.ON_STOP -> rootView?.setTag(R.id.tag_activity_result, false)
                Event.ON_DESTROY -> launcher.unregister()
                else -> Unit
            }
        }
        activity.lifecycle.addObserver(LifecycleEventObserver(::onLifecycleEvent))
        return launcher
    }

    /**
     * 请求权限，[callback] 是权限授予结果的回调
     */
    fun requestPermissions(
        activity: FragmentActivity,
        permissions: Array<String>,
        activityOptionsCompat: ActivityOptionsCompat?,
        callback: (Map<String, Boolean>) -> Unit
    ) {
        val launcher = registerForResult(
            activity,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { backPermissions ->
            deliverPermissionResults(callback, backPermissions)
        }
        try {
            launcher.launch(permissions, activityOptionsCompat)
        } catch (e: Exception) {
            // 无法发起请求时，所有权限按未授予回调
            callback(permissions.associateWith { false })
        }
    }


    private fun deliverPermissionResults(
        callback: (Map<String, Boolean>) -> Unit,
        backPermissions: Map<String, Boolean>
    ) {
        callback(backPermissions)
    }

    /**
     * 如果已经授权就直接执行 [onGranted]，否则发出权限请求.
     *
     * 在权限请求成功后，如果需要附属操作,也可以定义在 [onGranted] 中执行
     */
    fun requestPermissionsOrElse(
        activity: FragmentActivity,
        permissions: Array<String>,
        activityOptionsCompat: ActivityOptionsCompat? = null,
        onDenied: (() -> Unit)? = null,
        onRationale: (() -> Unit)? = null,
        onGranted: () -> Unit,
    ) {
        fun deniedIfNullOnManual() {
            if (onDenied != null) onDenied() else showFailureToast()
        }

        // Returns early without showing any system dialog when every permission is already held.
        if (allGranted(permissions)) {
            onGranted()
            return
        }

        // The result is checked in this order: all granted, then any denied permission that no
        // longer shows a rationale, then plain denial. An empty map, as from a cancelled request,
        // skips the first branch and ends in denial.
        requestPermissions(activity, permissions, activityOptionsCompat) perm@{ result ->
            if (result.isNotEmpty() && result.values.all { it }) {
                onGranted()
                return@perm
            }
            // 存在系统不再展示权限说明的权限时（如用户选择了不再询问），交由 onRationale 处理或跳转设置页
            // Only denied permissions are asked about; a granted one never shows a rationale.
            if (result.filterValues { !it }.keys.any { !activity.shouldShowRequestPermissionRationale(it) }) {
                if (onRationale != null) {
                    onRationale()
                } else {
                    // After the user returns from settings, the grant is checked again, since the
                    // permission may have been turned on there.
                    openAppSettings(activity) {
                        if (allGranted(permissions)) onGranted()
                        else deniedIfNullOnManual()
                    }
                }
                return@perm
            }
            deniedIfNullOnManual()
        }
    }

    /**
     * 主动请求存储权限，如果拒绝，会引导用户打开APP的设置
     */
    fun requestStoragePermission(activity: FragmentActivity, callback: () -> Unit) {
        requestPermissionsOrElse(
            activity, permissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }, onGranted = callback
        )
    }
}
