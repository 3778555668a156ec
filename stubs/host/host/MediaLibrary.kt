// Host stand-in (Robolectric side): the device's media library. A media-store provider for the
// authority "media" over a folder of real video files, answering the app's queries, inserts,
// updates, deletes and file opens, with each file's metadata read by ffprobe.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

class MediaLibrary : ContentProvider() {
    private class Row(val id: Long, val values: MutableMap<String, Any?>)

    private val rows = mutableListOf<Row>()
    private var nextId = 1L

    override fun onCreate() = true

    /** Adds a row for each video file under [folder], its folder being the album. */
    fun scan(folder: File) {
        folder.walkTopDown().filter { it.isFile && it.extension.equals("mp4", true) }.sortedBy { it.path }.forEach { add(it) }
    }

    private fun add(file: File, extra: Map<String, Any?> = emptyMap()): Row {
        val info = Ffprobe.info(file)
        val row = Row(nextId++, mutableMapOf<String, Any?>(
            MediaStore.MediaColumns.DATA to file.absolutePath,
            MediaStore.MediaColumns.DISPLAY_NAME to file.name,
            MediaStore.MediaColumns.SIZE to file.length(),
            MediaStore.MediaColumns.MIME_TYPE to "video/mp4",
            MediaStore.MediaColumns.WIDTH to info?.video?.width,
            MediaStore.MediaColumns.HEIGHT to info?.video?.height,
            MediaStore.MediaColumns.DURATION to info?.durationMs,
            MediaStore.MediaColumns.DATE_MODIFIED to file.lastModified() / 1000,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to file.parentFile?.name,
        ).apply { putAll(extra) })
        row.values[MediaStore.MediaColumns._ID] = row.id
        rows.add(row)
        return row
    }

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    /** Rows of [uri] (one row for an item uri) that match "col=?", "lower(col)!=?", ... joined by AND. */
    private fun select(uri: Uri, selection: String?, args: Array<out String>?): List<Row> {
        val id = idOf(uri)
        var list = if (id != null) rows.filter { it.id == id } else rows.toList()
        if (selection.isNullOrBlank()) return list
        var arg = 0
        // Terms that are not col=? or lower(col)!=? are skipped and filter nothing, unlike the
        // platform provider, which evaluates the whole SQL selection.
        selection.split(Regex("\\s+and\\s+", RegexOption.IGNORE_CASE)).forEach { term ->
            val match = Regex("""(lower\()?\s*(\w+)\s*\)?\s*(!=|=)\s*\?""").find(term.trim()) ?: return@forEach
            val (lower, column, op) = match.destructured
            val wanted = args?.getOrNull(arg++)
            list = list.filter { row ->
                val value = row.values[column]?.toString()?.let { if (lower.isNotEmpty()) it.lowercase() else it }
                (value == wanted) == (op == "=")
            }
        }
        return list
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        var list = select(uri, selection, args)
        // Only a DATE_MODIFIED sort is applied. Any other sortOrder leaves rows in insertion
        // order, whereas the platform sorts by it.
        if (sortOrder?.startsWith(MediaStore.MediaColumns.DATE_MODIFIED) == true) {
            list = list.sortedBy { it.values[MediaStore.MediaColumns.DATE_MODIFIED] as Long? ?: 0L }
            if (sortOrder.endsWith("DESC", true)) list = list.reversed()
        }
        val columns = projection ?: rows.firstOrNull()?.values?.keys?.toTypedArray() ?: arrayOf(MediaStore.MediaColumns._ID)
        return MatrixCursor(columns).apply { list.forEach { row -> addRow(columns.map { row.values[it] }) } }
    }

    /** A new item; its file is the RELATIVE_PATH folder of external storage with DISPLAY_NAME. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "video_$nextId.mp4"
        val folder = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
            ?.let { File(Environment.getExternalStorageDirectory(), it) } ?: Environment.getExternalStorageDirectory()
        val path = values?.getAsString(MediaStore.MediaColumns.DATA) ?: File(folder, name).absolutePath
        val extra = values?.keySet()?.associateWith { values.get(it) }.orEmpty()
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, add(File(path), extra).id)
    }

    /** Stores the values; a new DISPLAY_NAME renames the file in its folder, as the platform's provider does. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val list = select(uri, selection, args)
        list.forEach { row ->
            values?.keySet()?.forEach { row.values[it] = values.get(it) }
            val file = fileOf(row)
            val renamed = File(file.parentFile, row.values[MediaStore.MediaColumns.DISPLAY_NAME] as String)
            if (renamed != file && file.renameTo(renamed)) row.values[MediaStore.MediaColumns.DATA] = renamed.absolutePath
        }
        return list.size
    }

    /** Removes the rows and their files. */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val list = select(uri, selection, args)
        list.forEach { row -> (row.values[MediaStore.MediaColumns.DATA] as String?)?.let { File(it).delete() } }
        rows.removeAll(list)
        return list.size
    }

    /**
     * Every uri gets video/mp4 here. The platform gives a directory type for a collection uri.
     */
    override fun getType(uri: Uri) = "video/mp4"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = fileOf(select(uri, null, null).firstOrNull() ?: return null)
        if (mode.contains('w')) file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun fileOf(row: Row) = File(row.values[MediaStore.MediaColumns.DATA] as String)

    /** The display name the library has for [file], as the gallery would show it. */
    fun displayNameOf(file: File): String? =
        rows.firstOrNull { it.values[MediaStore.MediaColumns.DATA] == file.absolutePath }?.values?.get(MediaStore.MediaColumns.DISPLAY_NAME) as String?

    fun contains(file: File) = rows.any { it.values[MediaStore.MediaColumns.DATA] == file.absolutePath }

    companion object {
        /** The provider registered by [install], for the host's own checks. */
        lateinit var current: MediaLibrary
            private set

        /** Registers the library for authority "media" over the videos in [folder]. */
        fun install(folder: File): MediaLibrary =
            Robolectric.setupContentProvider(MediaLibrary::class.java, MediaStore.AUTHORITY).also {
                it.scan(folder)
                current = it
            }

        /** The real file behind a file uri or a media-store uri; null when there is none. */
        fun fileOf(uri: Uri): File? = when (uri.scheme) {
            "file" -> uri.path?.let(::File)
            "content" -> RuntimeEnvironment.getApplication().contentResolver
                .query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0)?.let(::File) else null
                }
            else -> null
        }

        /**
         * Short clips made with ffmpeg for a library when no folder is given: two albums, sizes
         * and frame rates that differ, each with a tone.
         */
        fun makeClips(folder: File): File {
            val specs = listOf(
                Triple("Camera/beach.mp4", "640x360:r=30", "testsrc"),
                Triple("Camera/city.mp4", "480x270:r=25", "smptebars"),
                Triple("Download/portrait.mp4", "360x640:r=24", "rgbtestsrc"),
            )
            specs.forEachIndexed { i, (name, size, source) ->
                makeClip(File(folder, name), source, size, 2 + i, 440 + 110 * i)
            }
            return folder
        }

        /** Makes [file] (unless it is there) from ffmpeg's [source] at [size] ("WxH:r=rate"), with a tone. */
        fun makeClip(file: File, source: String, size: String, seconds: Int, tone: Int = 440): File {
            if (file.length() > 0) return file
            file.parentFile.mkdirs()
            val code = ProcessBuilder(
                "ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "$source=duration=$seconds:size=$size",
                "-f", "lavfi", "-i", "sine=frequency=$tone:duration=$seconds",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.absolutePath
            ).redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor()
            check(code == 0) { "ffmpeg could not make $file" }
            return file
        }
    }
}
