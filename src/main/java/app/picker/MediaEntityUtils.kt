/*
 * Extension functions on MediaEntity that fill in missing size and path data, map file URIs to
 * MediaStore content URIs, format duration and size for display, and register, rename and share
 * entries through the content resolver. toMediaStoreUri is the shared lookup: insertToMediaStore
 * uses it to skip files already indexed on API 29 and below, and renameAsMedia and shareMedia use
 * it to pick the URI they act on. File.toMediaItem builds an entity with path already set.
 */
package app.picker

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateUtils
import android.widget.ImageView
import androidx.core.net.toFile
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.mimevan.videomerger.R
import app.core.AppContext
import video.output.OutputFiles
import app.analytics.EventLogger
import app.util.createRoundedRectDrawable
import app.util.dpToPxRounded
import app.util.formatSize
import app.util.getStringFormatted
import app.util.isContentUri
import app.util.isFileUri
import app.util.logDebug
import app.util.resumeSafely
import app.util.showFailureToast
import app.util.asFileSize
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File

fun MediaEntity.loadDimensions() {
    // 媒体库可能没有提供宽高，这里从文件解码尺寸补齐
    if (type == 2 && (this.width == 0 || this.height == 0)) {
        path?.let {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            try {
                BitmapFactory.decodeFile(it, options)
                this.width = options.outWidth
                this.height = options.outHeight
            } catch (e: Exception) {
                if (AppContext.isDebug()) throw e
            }
        }
    }
}

/**
 * 将uri输出成path
 */
fun MediaEntity.resolvePath() {
    // 根据uri输出路径
    if (this.path == null) {
        // Only a null path is replaced, so a path set by the loader or by toMediaItem is kept as
        // is.
        path = FFmpegKitConfig.getSafParameterForRead(AppContext.application, uri)
        logDebug("FFmpegHelper", "新的uri path：${path}")
    }
    // 以saf:-1开头时，改为解析成本地文件路径
    if (path != null && path!!.startsWith("saf:-1")) {
        // Afterwards path is non-null, falling back to an empty string when no file can be
        // resolved from the uri.
        path = OutputFiles.resolveToFile(uri)?.absolutePath ?: ""
    }
}

/**
 * 模拟成MediaStore的uri，针对媒体库文件生效
 */
fun MediaEntity.toMediaStoreUri(): Uri {
    // 如果是媒体库，就返回uri
    if (!isFileUri(uri)) return uri
    // The same video collection is returned for every type.
    val baseUri = MediaUris.getVideoUriForType(type)

    // 查询该路径在媒体库中的 ID
    val queryProjection = arrayOf(MediaStore.Video.Media._ID)
    val querySelection = "${MediaStore.Video.Media.DATA}=?"

    // toFile is only reached for file URIs, because of the early return above.
    val path = uri.toFile().absolutePath
    val querySelectionArgs = arrayOf(path)

    AppContext.contentResolver().query(
        baseUri,
        queryProjection,
        querySelection,
        querySelectionArgs,
        null
    )?.use { cursor ->
        if (cursor.moveToNext()) {
            val idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
            // A row with a null id falls through to returning the original uri.
            val id = if (cursor.isNull(idColumn)) null else cursor.getLong(idColumn)
            if (id != null) {
                // 从 baseUri 中恢复这个 ID 对应的文件 uri
                return ContentUris.withAppendedId(baseUri, id)
            }
        }
    }
    // A missing row or a null cursor leaves the file uri unchanged, so callers check isContentUri
    // to tell whether a match was found.
    return uri
}

/**
 * 格式化时间长度
 */
fun MediaEntity.formatDuration(): String? {
    // Zero or negative durations give null. For 3,725,000 ms, hour 1, minute 2 and second 5 give
    // "01:02:05". For 125,000 ms the hour is 0, so the result is "02:05". Whole days are dropped,
    // so 25 hours shows as "01:00:00".
    return if (this.duration <= 0L) null else {
        val time = duration % DateUtils.DAY_IN_MILLIS
        val hour = time / DateUtils.HOUR_IN_MILLIS
        val minute = (duration % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS
        val second = (duration % DateUtils.MINUTE_IN_MILLIS) / DateUtils.SECOND_IN_MILLIS
        val hourStr = String.format("%02d", hour.toInt())
        val minuteStr = String.format("%02d", minute.toInt())
        val secondStr = String.format("%02d", second.toInt())
        if (hour > 0) {
            "$hourStr:$minuteStr:$secondStr"
        } else {
            "$minuteStr:$secondStr"
        }
    }
}

/**
 * 获取包含单位的字节大小
 */
fun MediaEntity.getSizeText(): String = byteSize.asFileSize().formatSize()

/**
 * 插入到媒体库
 */
fun MediaEntity.insertToMediaStore() {

    val videoUri = MediaUris.videoUri
    val contentResolver = AppContext.application.contentResolver
    logDebug("insertToMediaStore", "insert之前的文件路径：$path")
    var resultUri: Uri? = null
    // On API 29 and below a row is inserted with the DATA path directly. Newer versions ask the
    // media scanner to index the path asynchronously, with no completion callback.
    if (Build.VERSION.SDK_INT <= 29) {
        // 检测当前uri是否已经存在
        if (toMediaStoreUri().isContentUri()) {
            logDebug("insertToMediaStore", "uri已经存在，不需要再次插入 路径：$path")
            return
        }

        val values = ContentValues()
        // ".mp4" is appended whatever the file's real extension is.
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "${name}.mp4")
        values.put(MediaStore.Video.Media.DATA, path)
        values.put(MediaStore.Video.Media.DURATION, duration)
        values.put(MediaStore.Video.Media.WIDTH, width)
        values.put(MediaStore.Video.Media.HEIGHT, height)
        try {
            resultUri = contentResolver.insert(videoUri, values)
        } catch (e: Exception) {
            // Insert failures are only logged; resultUri is used for nothing but the log.
            logDebug("insertToMediaStore", "updateToMediaStore失败，错误：${e.message}")
        }
        logDebug("insertToMediaStore", "insertToMediaStore结果，uri：$resultUri")
    } else {
        MediaScannerConnection.scanFile(AppContext.application, arrayOf(path), arrayOf("video/mp4"), null)
    }
}

fun MediaEntity.loadThumbnail(view: ImageView, size: Int) {
    // Decodes to size pixels, then center-crops and rounds the corners. The grey rounded rectangle
    // shows on load errors and when fastUri is null.
    Glide.with(view.context)
        .asBitmap()
        .load(this.fastUri)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .override(size)
        .error(placeholderDrawable)
        .fallback(placeholderDrawable)
        .transition(crossFadeOptions)
        .transform(thumbnailTransformations)
        .into(view)
}

/**
 * These top-level values are created once and shared by every thumbnail load.
 */
private val thumbnailTransformations =
    MultiTransformation<Bitmap>(listOf(CenterCrop(), RoundedCorners(4.dpToPxRounded())))
private val crossFadeOptions = BitmapTransitionOptions().crossFade()
private val placeholderDrawable = createRoundedRectDrawable(Color.LTGRAY, 4f)

/**
 * 将视频重命名
 */
suspend fun MediaEntity.renameAsMedia(newName: String): Boolean = suspendCancellableCoroutine { continuation ->
    val oldUri = toMediaStoreUri()
    // Only the DISPLAY_NAME column is updated; this entity's path, uri and name fields keep their
    // old values.
    val oldPath = path

    // 如果不存在path，就直接返回
    if (oldPath == null) {
        continuation.resumeSafely(false)
        return@suspendCancellableCoroutine
    }
    val oldFile = File(oldPath)
    // The extension is kept, so /x/clip.mp4 renamed to "trip" targets /x/trip.mp4.
    val newFile = File(oldFile.parentFile, "$newName.${oldFile.extension}")

    var renamedFile: File? = null

    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, newFile.name) // 修改文件名
    }

    try {
        val rowsUpdated = AppContext.application.contentResolver.update(oldUri, values, null, null)
        // Success means at least one row was updated. Zero rows or an exception both resolve to
        // false.
        if (rowsUpdated > 0) {
            renamedFile = newFile
            logDebug("MediaEntity", "renameAsMedia成功，原文件：$oldPath 新文件:${newFile.absolutePath}")
        }
    } catch (e: Exception) {
        logDebug("MediaEntity", "renameAsMedia失败，原文件：$oldPath 新文件:${newFile.absolutePath} error:${e.message}")
    }

    // 上报结果
    val result = renamedFile != null
    // The caller is resumed before the result event is logged.
    continuation.resumeSafely(result)
    EventLogger.logEvent("ResultRename_${if (result) "Success" else "Failure"}")
}


/**
 * 分享结果
 */
fun MediaEntity.shareMedia(): Unit? {
    // The content uri is shared when one is found; otherwise the raw file uri is sent.
    val targetUri = this.toMediaStoreUri()
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, targetUri)
    }
    return try {
        val application = AppContext.application
        val intent = Intent.createChooser(shareIntent, getStringFormatted(R.string.share))
        // Needed because the chooser is started from the application context rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 添加此标志位
        application.startActivity(intent)
    } catch (e: Exception) {
        // Returns null after the toast; a successful start returns Unit.
        showFailureToast()
        null
    }
}


fun File.toMediaItem(): MediaEntity {
    val uri = Uri.fromFile(this)
    val name = this.nameWithoutExtension
    val size = this.length()
    // type is left at the constructor default, and path is set so path-based helpers work without
    // resolvePath.
    return MediaEntity(uri, name, size).apply {
        path = this@toMediaItem.absolutePath
    }
}
