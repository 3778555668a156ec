/*
 * Shared helpers for picking documents with persisted URI permissions, reading URIs out of result
 * intents, finding media tracks, resizing views to an aspect ratio and scoped local broadcasts.
 * The document pickers build an ACTION_OPEN_DOCUMENT contract and register it through
 * registerActivityLauncher, then launch it at once. registerActivityLauncher unregisters the
 * launcher on destroy and tags the decor view when a result arrives. Local receivers are
 * registered on the app context. They are removed when their host view detaches, when their
 * lifecycle owner is destroyed, or when their block returns false.
 */
package com.mimevan.videomerger.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Region
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.appContext
import app.core.isDebug
import app.util.dpToPxRounded
import app.util.getDrawableCompat
import app.util.logDebug
import app.util.setCompoundDrawablesSafely
import app.util.shareText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mimevan.videomerger.R

//从Intent中获取uri
fun Intent.getUrisFromIntent(): List<Uri>? {
    // A LinkedHashSet drops duplicate URIs but keeps their order, with the intent's data first;
    // for example, data A plus clip items A and B yields [A, B].
    val set = LinkedHashSet<Uri>()

    // 处理 Intent 中的 Data
    data?.let { set.add(it) }

    // 处理 Intent 中的 ClipData
    val clip = clipData

    // ClipData为空且没有Data时返回null
    if (clip == null && set.isEmpty()) {
        return null
    }

    // 如果 ClipData 不为空，提取 ClipData 里的所有 Uri

    clip?.let {
        val itemCount = it.itemCount
        for (i in 0 until itemCount) {
            it.getItemAt(i).uri?.let { uri ->
                set.add(uri)
            }
        }
    }
    // If clip data exists but none of its items carries a URI, the result is an empty list rather
    // than null.
    return ArrayList(set)
}

/**
 * 兼容低版本的 clipOutRect
 */
fun Canvas.clipOutRectCompat(rect: RectF) {
    // clipOutRect exists only from API 26; older versions get the same effect from a DIFFERENCE
    // clip.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        clipOutRect(rect)
    } else {
        clipRect(rect, Region.Op.DIFFERENCE)
    }
}

fun BaseQuickAdapter<*, *>.setEmptyView(host: Context) {
    val emptyView = TextView(host).apply {
        setText(R.string.no_data)
        setCompoundDrawablesSafely(
            top = R.drawable.icon_empty.getDrawableCompat()
        )
        compoundDrawablePadding = 8.dpToPxRounded()
        gravity = Gravity.CENTER_HORIZONTAL
        textSize = 14f
        setTextColor(Color.GRAY)
    }
    setEmptyView(emptyView)
    // The layout params are set after the view is handed to the adapter; FrameLayout params with
    // CENTER gravity centre the view when its parent is a FrameLayout.
    emptyView.layoutParams =
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
}

/**
 * Truncates toward zero, then lowers an odd result by one: 7.9f gives 7 then 6, 8.2f gives 8, and
 * -3.5f gives -3 then -4.
 */
fun Float.evenFloor(): Int = this.toInt().let { if (it % 2 != 0) it - 1 else it }

/**
 * 查找轨道
 * @param isVideo true查找视频轨道;false查找音频轨道
 */
fun MediaExtractor.findTrackByMime(
    isVideo: Boolean
): Triple<Int, String, MediaFormat>? {
    val prefix = if (isVideo) "video/" else "audio/"
    // Returns the first track whose mime starts with the prefix, as index, mime and format. Tracks
    // without a mime key are skipped, and null means no track matched.
    for (i in 0 until trackCount) {
        val format = getTrackFormat(i)
        if (!format.containsKey(MediaFormat.KEY_MIME)) {
            continue
        }
        val mime = format.getString(MediaFormat.KEY_MIME)
        if (mime?.startsWith(prefix) == true) {
            return Triple(i, mime, format)
        }
    }
    return null
}

/**
 * 调整View大小以适配aspectRatio比例（放大缩小均支持）
 *
 * @param aspectRatio 目标宽高比（> 0）
 * @return 实际设置的宽高像素值，若失败则返回 null
 */
fun View.fitSize(
    aspectRatio: Float,
    maxWidth: Int,
    maxHeight: Int,
    animate: Boolean
): Pair<Int, Int>? {
    // 获取父容器，判断父容器是否为布局
    val parentContainer = parent as? ViewGroup
    if (parentContainer == null) {
        logDebug("ViewExtensions", "View.fitSize 控件没有父布局")
        return null
    }
    val lp = layoutParams
    if (lp == null) {
        logDebug("ViewExtensions", "View.fitSize 控件没有布局参数对象")
        return null
    }
    // Zero limits are rejected because the ratio below divides by maxHeight.
    if (aspectRatio <= 0f || maxWidth == 0 || maxHeight == 0) {
        logDebug("ViewExtensions", "View.fitSize aspectRatio<=0或者maxWidth/maxHeight为0")
        return null
    }

    var targetW = maxWidth
    var targetH = maxHeight

    // Compares the box's ratio with the target. For a 1080 by 1920 box and a ratio of 16/9 (about
    // 1.78), 0.5625 is smaller, so the width stays 1080 and the height becomes 1080 / 1.78,
    // truncated to 607.
    val screenAspect = maxWidth * 1f / maxHeight
    if (screenAspect > aspectRatio) {
        // 可用区域更宽，按高度计算宽度
        targetW = (maxHeight * aspectRatio).toInt()
    } else {
        // 可用区域更高，按宽度计算高度
        targetH = (maxWidth / aspectRatio).toInt()
    }

    if (animate) {
        // The transition must begin before the layout params change, so that the parent animates
        // to the new size.
        TransitionManager.beginDelayedTransition(parentContainer)
    }
    lp.width = targetW
    lp.height = targetH
    // Reassigning layoutParams requests a new layout with the changed size.
    layoutParams = lp
    logDebug("ViewExtensions", "View.fitSize targetW=$targetW targetH=$targetH")
    return Pair(targetW, targetH)
}

/**
 * 创建随生命周期销毁的接收器，适合单次或短期监听
 * @param action action
 * @param host 可以是[LifecycleOwner]或者[View]（为了拿到生命周期），也可以是其子类
 * @param block 要做的事情，返回true表示不用反注册，需要继续监听
 */
fun registerLocalReceiver(
    action: String, host: Any, block: (Intent) -> Boolean
) {
    val filter = IntentFilter(action)
    // unregister is a member of this anonymous object, so onReceive and the host cleanup below
    // both remove this same receiver instance.
    val receiver = object : BroadcastReceiver() {
        fun unregister() {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this)
        }

        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            // If block returns false, listening ends after this broadcast; if it returns true, the
            // receiver stays registered.
            if (!block(intent)) {
                unregister()
            }
        }
    }
    LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter)
    // The View branch is checked first, so a host that is both a View and a LifecycleOwner is
    // cleaned up on detach.
    when (host) {
        is View -> {
            host.onDetach {
                receiver.unregister()
            }
        }

        is LifecycleOwner -> {
            host.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    receiver.unregister()
                }
            })
        }

        else -> {
            throw IllegalArgumentException("host必须是[View]或者[LifecycleOwner]")
        }
    }
}

/**
 * View拿掉了...要做的事情
 */
fun View.onDetach(
    block: View.() -> Unit
) {
    // The listener is never removed, so block runs on every detach of the view, not only the
    // first.
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            block(this@onDetach)
        }
    })
}

/**
 * 模拟ACTION_OPEN_DOCUMENT以及权限申请等等
 */
fun FragmentActivity.openDocument(
    mimeTypes: Array<String>, options: ActivityOptionsCompat? = null, callback: (Uri?) -> Unit
) {
    // A new launcher is registered on every call. The callback runs only for RESULT_OK, so a
    // cancelled picker never calls back.
    val launcher = registerActivityLauncher(object :
        ActivityResultContract<Array<String>, Pair<Int, Uri?>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent {
            return Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(
                Intent.EXTRA_MIME_TYPES, input
            ).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        }

        override fun parseResult(
            resultCode: Int, intent: Intent?
        ): Pair<Int, Uri?> {
            return resultCode to intent?.data
        }
    }) {
        val code = it.first
        val data = it.second
        if (code == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    // Read and write access is granted to this app's own package and then
                    // persisted, so access to the document can outlast the process. In release
                    // builds a failure here is ignored and the URI is still delivered.
                    grantUriPermission(
                        packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent
                            .FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    contentResolver.takePersistableUriPermission(
                        data,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    if (isDebug) throw e
                }
            }
            callback(data)
        }
    }

    try {
        // If launching fails, for example when no activity handles the intent, the caller gets
        // null instead of an exception.
        launcher.launch(mimeTypes, options)
    } catch (e: Exception) {
        callback(null)
    }
}

/**
 * 模拟ACTION_OPEN_DOCUMENT以及权限申请等等(多选)
 */
fun FragmentActivity.openDocuments(
    mimeTypes: Array<String>, options: ActivityOptionsCompat? = null, callback: (List<Uri>?) -> Unit
) {
    val launcher = registerActivityLauncher(object :
        ActivityResultContract<Array<String>, Pair<Int, List<Uri>?>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent {
            return Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(
                Intent.EXTRA_MIME_TYPES, input
            ).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        }

        override fun parseResult(
            resultCode: Int, intent: Intent?
        ): Pair<Int, List<Uri>?> {
            // Several selections arrive as clip data and a single one may arrive as data, so
            // getUrisFromIntent gathers both.
            return resultCode to intent?.getUrisFromIntent()
        }
    }) {
        val code = it.first
        val data = it.second
        if (code == Activity.RESULT_OK) {
            if (data != null) {
                // The try wraps the whole loop, so an exception on one URI skips the ones after
                // it, while the full list is still passed on.
                try {
                    data.forEach { uri ->
                        grantUriPermission(
                            packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                        contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                } catch (e: Exception) {
                    if (isDebug) throw e
                }
            }
            callback(data)
        }
    }

    try {
        launcher.launch(mimeTypes, options)
    } catch (e: Exception) {
        callback(null)
    }
}

fun FragmentActivity.pickMedia(isPhoto: Boolean, callback: (Uri?) -> Unit) {
    // Photos accept any image type, while videos are limited to video/mp4.
    openDocument(if (isPhoto) arrayOf("image/*") else arrayOf("video/mp4"), callback = callback)
}

fun <I, O> FragmentActivity.registerActivityLauncher(
    contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>
): ActivityResultLauncher<I> {
    val decorView = window?.decorView
    // Each key joins the activity class name with the current time, so each call gets its own
    // registry entry.
    val key = javaClass.simpleName + "_" + System.currentTimeMillis()

    // Registering with an explicit key on activityResultRegistry is not tied to the lifecycle
    // state, so this works after the activity has started. The matching unregister happens on
    // ON_DESTROY below.
    val launcher = activityResultRegistry.register(key, contract, fun(o: O) {
        // The decor view is tagged true before the callback runs, marking that a result has just
        // arrived; the tag is reset on ON_STOP.
        decorView?.setTag(R.id.tag_activity_result, true)
        callback.onActivityResult(o)
    })

    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    //清除结果标识
                    decorView?.setTag(R.id.tag_activity_result, false)
                }

                Lifecycle.Event.ON_DESTROY -> {
                    launcher.unregister()
                }

                else -> {}
            }
        }
    })
    return launcher
}

fun sendLocalBroadcast(
    action: String, bundle: Bundle? = null, sync: Boolean = false
) {
    val manager = LocalBroadcastManager.getInstance(appContext)
    val intent = Intent(action)
    bundle?.let { intent.putExtras(it) }
    // sendBroadcastSync delivers to matching receivers on the calling thread before it returns;
    // sendBroadcast queues delivery to the main thread.
    if (sync) {
        manager.sendBroadcastSync(intent)
    } else {
        manager.sendBroadcast(intent)
    }
}

fun calcArea(width: Int, height: Int): Int {
    // The product is computed as a Double, so width * 7.5 * height cannot overflow Int before
    // toInt. For 1920 by 1080 the result is 15552000, and toInt clamps anything larger than
    // Int.MAX_VALUE to that value.
    return (width * 7.5 * height).toInt()
}

/**
 * 分享应用的商店链接
 */
fun openPlayStore() {
    // Nothing is opened here: the store page URL is built from this app's package name and passed
    // to shareText.
    val url = "http://play.google.com/store/apps/details?id=${appContext.packageName}"
    shareText(url)
}
