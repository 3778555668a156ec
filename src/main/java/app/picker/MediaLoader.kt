/*
 * Queries MediaStore's video collection and turns each row into a MediaEntity inside
 * withIoContext. The three build helpers shape the query by type: type 1 adds the duration column,
 * and type 2 inverts the MIME filter. Rows come back newest-modified first. Rows whose file is
 * missing or whose id is absent are dropped. An exception returns the rows collected so far in
 * release builds and is rethrown in debug builds.
 */
package app.picker

import android.content.ContentUris
import android.provider.MediaStore
import app.util.withIoContext
import java.io.File
import app.core.AppContext

internal object MediaLoader {

    private fun buildProjection(type: Int): Array<String> {
        val projection = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT
        )
        if (type == 1) {
            projection.add(MediaStore.MediaColumns.DURATION)
        }
        return projection.toTypedArray()
    }

    private fun buildSelection(type: Int): String {
        // Type 2 gives "lower(mime_type)!=?", keeping everything except video/mp4; every other
        // type gives "lower(mime_type)=?".
        return MediaStore.MediaColumns.MIME_TYPE.let { "lower($it)${if (type == 2) "!" else ""}=?" }
    }

    private fun buildSelectionArgs(type: Int): Array<String> {
        // The argument is the same for every type and is lowercase to match the lower() on the
        // column.
        return arrayOf("video/mp4")
    }

    /**
     * 查询媒体库
     */
    suspend fun loadAll(type: Int): List<MediaEntity> = withIoContext {
        val mediaItems = mutableListOf<MediaEntity>()
        val mediaContentUri = MediaUris.getVideoUriForType(type)
        try {
            AppContext.contentResolver().query(
                mediaContentUri,
                buildProjection(type),
                buildSelection(type),
                buildSelectionArgs(type),
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC" // 这里设置按日期降序
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA) //文件详细路径
                val widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
                val heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
                // 遍历查询到的数据
                while (cursor.moveToNext()) {
                    val path = pathColumn.takeIf { !cursor.isNull(it) }?.let { cursor.getString(it) }
                    val file = path?.let { File(it) }
                    // 媒体库中可能存在路径为null的条目
                    if (file == null || !file.exists()) continue

                    val id = idColumn.takeIf { !cursor.isNull(it) }?.let { cursor.getLong(it) } ?: -1L
                    if (id < 0) continue

                    // A missing width or height becomes 0, which loadDimensions can later fill in
                    // for type 2.
                    val width = widthColumn.takeIf { !cursor.isNull(it) }?.let { cursor.getInt(it) } ?: 0
                    val height = heightColumn.takeIf { !cursor.isNull(it) }?.let { cursor.getInt(it) } ?: 0
                    val contentUri = ContentUris.withAppendedId(mediaContentUri, id)
                    val duration = if (type == 1 && !cursor.isNull(durationColumn)) {
                        cursor.getLong(durationColumn)
                    } else 0L

                    // byteSize comes from the file's length on disk, not from a MediaStore column.
                    val entity = MediaEntity(contentUri, name = file.nameWithoutExtension, byteSize = file.length(), type = type)
                    entity.path = path
                    entity.duration = duration
                    entity.width = width
                    entity.height = height
                    // 将新的条目添加到列表中
                    mediaItems.add(entity)
                }
            }
        } catch (e: Exception) {
            if (AppContext.isDebug()) throw e
        }
        return@withIoContext mediaItems
    }

}
