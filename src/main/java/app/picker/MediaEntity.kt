/*
 * Holds one picked media item: its uri, name, byte size and type, plus mutable selection flags, an
 * optional file path, and video metadata that starts at -1 or 0 until loadMetadata fills it.
 * Instances come from createFromUri, which reads file uris directly and queries the content
 * resolver otherwise. They also come from a Parcel, which restores the constructor values, path
 * and metadata but not the flags, audio state or speed. Equality and hash use only uri, name, byte
 * size and type, so copies that differ in metadata or flags compare equal. fastUri, dirName and
 * thumbSize are derived from path and metadata.
 */
package app.picker

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size
import androidx.core.net.toFile
import app.core.AppContext
import app.util.getStringFormatted
import app.util.isFileUri
import app.util.lazyNone
import java.io.File

class MediaEntity(
    val uri: Uri,
    val name: String,
    val byteSize: Long,
    val type: Int = 1,
) : Parcelable {

    private var hasAudio = false
    var isSelected = false
    var isFlagged = false
    var path: String? = null

    var width: Int = -1
    var height: Int = -1
    var rotation: Int = -1
    var bitrate: Int = -1
    var duration: Long = 0L

    var speed: Float = 1f

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readInt(),
    ) {
        path = parcel.readString()
        width = parcel.readInt()
        height = parcel.readInt()
        rotation = parcel.readInt()
        bitrate = parcel.readInt()
        duration = parcel.readLong()
    }

    /**
     * True only when an audio track was found and the item is not selected; hasAudio stays false
     * until loadMetadata finds one.
     */
    val keepsAudio: Boolean get() = hasAudio && !isSelected

    val dirName: String by lazyNone {
        path?.let { path ->
            File(path).parentFile?.name
        } ?: getStringFormatted(android.R.string.unknownName)
    }

    /**
     * Uses a file uri built from path when a path is set and falls back to the original uri
     * otherwise; both metadata readers in loadMetadata open this uri.
     */
    val fastUri: Uri by lazyNone {
        val path = path
        if (path != null) {
            Uri.fromFile(File(path))
        } else {
            uri
        }
    }

    /**
     * Swaps width and height when rotation is an odd multiple of 90. For example, 1920x1080 at
     * rotation 90 gives 90 / 90 % 2 = 1 and a 1080x1920 size, while 180 gives 0 and keeps
     * 1920x1080. A negative rotation, meaning not loaded yet, skips the swap.
     */
    val thumbSize: Size by lazyNone {
        var width = width
        var height = height
        if (rotation >= 0) {
            if (rotation / 90 % 2 != 0) {
                width = height.also {
                    height = width
                }
                // 上下颠倒不需要处理
            }
        }
        Size(width, height)
    }

    fun loadMetadata() {
        // The audio probe repeats on each call until it finds an audio track. Failures are
        // reported through AppContext.reportError and leave hasAudio false.
        if (!hasAudio) {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(AppContext.get(), fastUri, null)
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime?.startsWith("audio/") == true) {
                        hasAudio = true
                        break
                    }
                }
            } catch (e: Exception) {
                AppContext.reportError()
            } finally {
                extractor.release()
            }
        }

        // Skips the retriever once every field holds a usable value; otherwise only fields still
        // at their unset value are read. A missing width, height or bitrate becomes 1, so later
        // calls treat it as set. A missing duration stays 0 and keeps this check failing.
        if (duration > 0 && width > 0 && height > 0 && rotation >= 0 && bitrate > 0) {
            return
        }
        val uri = fastUri
        val retriever = MediaMetadataRetriever()
        // Any exception ends the reads early; fields read before it keep their new values, and the
        // retriever is released either way.
        try {
            retriever.setDataSource(AppContext.get(), uri)

            if (duration == 0L) {
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            }
            if (width <= 0) {
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 1
            }
            if (height <= 0) {
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 1
            }
            if (rotation < 0) {
                rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
            }
            if (bitrate < 0) {
                bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                    ?.toIntOrNull() ?: 1
            }
        } catch (e: Exception) {
        } finally {
            retriever.release()
        }
    }

    override fun toString(): String {
        return "MediaEntity(uri=$uri, name='$name', size=$byteSize, type=$type, path=$path, width=$width, height=$height, rotation=$rotation, bitrate=$bitrate, duration=$duration, dirName=$dirName, fastUri=$fastUri)"
    }

    //-------------- Parcelable --------------//

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the reads in the Parcel constructor, which consumes these
        // same ten values in sequence.
        parcel.writeParcelable(uri, flags)
        parcel.writeString(name)
        parcel.writeLong(byteSize)
        parcel.writeInt(type)
        parcel.writeString(path)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(rotation)
        parcel.writeInt(bitrate)
        parcel.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaEntity) return false
        if (uri != other.uri) return false
        if (name != other.name) return false
        if (byteSize != other.byteSize) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + byteSize.hashCode()
        result = 31 * result + type
        return result
    }

    companion object CREATOR : Parcelable.Creator<MediaEntity> {

        override fun createFromParcel(parcel: Parcel): MediaEntity {
            return MediaEntity(parcel)
        }

        /**
         * Returns null when the query yields no cursor or no rows. A missing display name becomes
         * the platform's untitled string, and a missing size becomes 0.
         */
        fun createFromUri(uri: Uri, type: Int): MediaEntity? {
            // File uris skip the resolver and take the file's name without extension, its length
            // and its absolute path, so fastUri can point straight at the file.
            if (isFileUri(uri)) {
                return createFromFile(uri.toFile(), type)
            }

            val contentResolver = AppContext.contentResolver()
            contentResolver.query(
                uri, arrayOf(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE
                ), null, null, null
            )?.use { cursor ->
                val nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)

                if (!cursor.moveToFirst()) return null
                val name = if (cursor.isNull(nameColumn)) null
                else cursor.getString(nameColumn)
                val size = if (cursor.isNull(sizeColumn)) null
                else cursor.getLong(sizeColumn)

                return MediaEntity(
                    uri,
                    name ?: AppContext.get().getString(android.R.string.untitled),
                    size ?: 0L,
                    type,
                )
            }
            return null
        }

        override fun newArray(size: Int): Array<MediaEntity?> = arrayOfNulls(size)

        private fun createFromFile(sourceFile: File, type: Int): MediaEntity {
            val uri = Uri.fromFile(sourceFile)
            val name = sourceFile.nameWithoutExtension
            val size = sourceFile.length()
            return MediaEntity(uri, name, size, type).apply {
                path = sourceFile.absolutePath
            }
        }
    }
}
