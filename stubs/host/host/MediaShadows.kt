// Host stand-in (Robolectric side): MediaMetadataRetriever and MediaExtractor answering from the
// real file behind a uri or path, through ffprobe, instead of the device's media framework.
package host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(MediaMetadataRetriever::class)
class FfprobeMetadataRetriever {
    private var file: File? = null

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri) {
        file = MediaLibrary.fileOf(uri) ?: throw IllegalArgumentException("no file behind $uri")
    }

    @Implementation
    fun setDataSource(path: String) {
        file = File(path)
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? = file?.let { Ffprobe.metadata(it)[keyCode] }

    @Implementation
    fun getFrameAtTime(): Bitmap? = getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    /**
     * The option is ignored and a negative time is read as 0, while Android picks the frame by
     * option, such as a sync frame for OPTION_CLOSEST_SYNC.
     */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
        file?.let { Ffprobe.frame(it, maxOf(timeUs, 0) / 1000) }?.let { png ->
            BitmapFactory.decodeFile(png.absolutePath).also { png.delete() }
        }

    @Implementation
    fun release() {
    }

    @Implementation
    fun close() {
    }
}

@Implements(MediaExtractor::class)
class FfprobeMediaExtractor {
    private var formats: List<MediaFormat> = emptyList()
    private val selected = mutableSetOf<Int>()

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        load(MediaLibrary.fileOf(uri) ?: throw java.io.IOException("no file behind $uri"))
    }

    @Implementation
    fun setDataSource(path: String) = load(File(path))

    private fun load(file: File) {
        val info = Ffprobe.info(file) ?: throw java.io.IOException("unreadable: $file")
        // Each track gets the whole file's duration and only its mime, size or sample rate and
        // channels, fewer keys than Android's MediaExtractor gives.
        formats = info.streams.mapNotNull { s ->
            when (s.type) {
                "video" -> MediaFormat.createVideoFormat(if (s.codec == "h264") MediaFormat.MIMETYPE_VIDEO_AVC else "video/${s.codec}", s.width, s.height)
                "audio" -> MediaFormat.createAudioFormat(if (s.codec == "aac") MediaFormat.MIMETYPE_AUDIO_AAC else "audio/${s.codec}", s.sampleRate, s.channels)
                else -> null
            }?.apply { setLong(MediaFormat.KEY_DURATION, info.durationMs * 1000) }
        }
    }

    @Implementation
    fun getTrackCount(): Int = formats.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = formats[index]

    @Implementation
    fun selectTrack(index: Int) {
        selected.add(index)
    }

    @Implementation
    fun unselectTrack(index: Int) {
        selected.remove(index)
    }

    @Implementation
    fun release() {
    }
}
