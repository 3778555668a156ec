/*
 * Manages the output video folder under the public Movies directory and temporary copies in the
 * external cache dir. createOutputFile picks a file name that does not clash and, above API level
 * Q, also inserts a MediaStore row whose uri it returns. allOutputs lists non-empty mp4 files
 * newest first as MediaEntity items on the IO context. resolveToFile copies non-file uris into the
 * cache dir, and clearTempFiles empties that dir. File creation errors are rethrown only in debug
 * builds and ignored otherwise.
 */
package video.output

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.net.toFile
import app.core.AppContext
import app.picker.MediaEntity
import app.picker.MediaUris
import app.picker.toMediaItem
import app.util.getCurrentTimeMillis
import app.util.isFileUri
import app.util.logDebug
import app.util.openUriInputStream
import app.util.withIoContext
import java.io.File
import java.io.FileOutputStream

object OutputFiles {
    private val outputDirName = Environment.DIRECTORY_MOVIES + "/VideoMerger"
    /**
     * The folder is created when the object is first initialized.
     */
    private val outputDir: File = Environment.getExternalStoragePublicDirectory(outputDirName).ensureDirectory()
    private val outputDirDisplayPath = "[sdcard]/$outputDirName"
    /**
     * Android returns null here when external storage is unavailable.
     */
    private val externalCacheDir = AppContext.context.externalCacheDir

    private fun File.ensureDirectory(): File {
        if (!exists()) {
            try {
                mkdirs()
            } catch (e: Exception) {
                if (AppContext.isDebug()) throw e
            }
        }
        return this
    }

    /**
     * "_2" is appended to the base name until the name is free, so a taken clip.mp4 becomes
     * clip_2.mp4, then clip_2_2.mp4.
     */
    private fun File.uniqueFile(): File {
        var file = this
        val ext = file.extension
        while (file.exists()) {
            val newName = file.nameWithoutExtension + "_2." + ext
            file = File(file.parentFile, newName)
        }
        return file
    }

    /**
     * A missing or unreadable folder yields an empty list, and metadata for each file is loaded
     * here on the IO context.
     */
    suspend fun allOutputs(): Pair<String, List<MediaEntity>> = withIoContext {
        val outputs = outputDir.listFiles()
            ?.asSequence()
            ?.filter(NonEmptyMp4Filter)
            ?.sortedWith(NewestFirstComparator())
            ?.map(ClipInfoMapper)
            ?.toList() ?: emptyList()
        logDebug("MyOutput", "Output数量：${outputs.size}")
        outputDirDisplayPath to outputs
    }

    fun clearTempFiles() {
        logDebug("MyOutput", "清理copy无法读取path的视频源文件产生的临时文件")
        // Every file in the cache dir is deleted, not only the copies made by copyToTemp.
        externalCacheDir?.listFiles()?.forEach { it.delete() }
    }

    fun resolveToFile(uri: Uri): File? {
        return when {
            isFileUri(uri) -> uri.toFile()
            else -> copyToTemp(uri)
        }
    }

    // Copies the content behind the uri into the cache dir; null if nothing was written
    private fun copyToTemp(uri: Uri): File? {
        // The name comes from the current time in milliseconds, so two copies in the same
        // millisecond share one file.
        val tempFile = File(externalCacheDir, "v_" + getCurrentTimeMillis() + ".mp4")
        try {
            openUriInputStream(uri)?.use { input -> FileOutputStream(tempFile).use { input.copyTo(it) } }
        } catch (e: Exception) {
            // A copy stopped by an exception is deleted, so no truncated file comes back.
            tempFile.delete()
            if (AppContext.isDebug()) throw e
        }
        // A null input stream never creates the file, so that case also returns null.
        return if (tempFile.exists()) tempFile else null
    }

    fun hasOutputs(): Boolean {
        // Any file counts, even an empty or non-mp4 one, so this can be true while allOutputs
        // returns an empty list.
        return !outputDir.listFiles().isNullOrEmpty()
    }

    /**
     * The returned File is always dest. The uri is the MediaStore one when the insert succeeded,
     * and the plain file uri otherwise.
     */
    fun createOutputFile(fileTitle: String, durationMs: Long): Pair<Uri, File> {
        val dest = File(outputDir, "$fileTitle.mp4").uniqueFile()
        val fileUri = Uri.fromFile(dest)
        val uri: Uri?
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, dest.name)
                put(MediaStore.MediaColumns.RELATIVE_PATH, outputDirName)
                put(MediaStore.MediaColumns.DURATION, durationMs)
            }
            uri = try {
                AppContext.contentResolver().insert(MediaUris.videoUri, values)
            } catch (e: Exception) {
                if (AppContext.isDebug()) throw e
                null
            }
            if (uri != null) {
                // The write descriptor is opened and closed at once without writing any data.
                AppContext.contentResolver().openFileDescriptor(uri, "w")?.close()
            }
            logDebug("newOutput", "uri:$uri")
        } else {
            try {
                dest.createNewFile()
            } catch (e: Exception) {
                if (AppContext.isDebug()) throw e
            }
            uri = fileUri
        }

        val finalUri = uri ?: fileUri
        logDebug("MyOutput", "final uri:$finalUri dest:$dest")
        return finalUri to dest
    }

    private object ClipInfoMapper : (File) -> MediaEntity {
        override fun invoke(file: File): MediaEntity {
            val mediaEntity = file.toMediaItem()
            mediaEntity.loadMetadata()
            return mediaEntity
        }
    }

    private class NewestFirstComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            // f2 is compared before f1, so the larger lastModified sorts first.
            return compareValues(f2.lastModified(), f1.lastModified())
        }
    }

    private object NonEmptyMp4Filter : (File) -> Boolean {
        override fun invoke(file: File): Boolean {
            val fileName = file.name
            // The suffix check has no dot, so a name like "clipmp4" also passes, while zero-length
            // files are skipped.
            return fileName.endsWith("mp4", ignoreCase = true) && file.length() > 0
        }
    }
}
