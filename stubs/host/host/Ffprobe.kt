// Host stand-in (Robolectric side): what the device's media framework reports of a video file,
// read from the real file with Debian's ffprobe, and frames taken from it with ffmpeg.
package host

import android.media.MediaMetadataRetriever
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object Ffprobe {
    class Stream(val type: String, val codec: String, val width: Int, val height: Int, val sampleRate: Int, val channels: Int)

    class Info(val durationMs: Long, val bitrate: Int, val rotation: Int, val streams: List<Stream>) {
        val video get() = streams.firstOrNull { it.type == "video" }
    }

    private val cache = ConcurrentHashMap<String, Pair<Long, Info>>()

    /** The file's streams and duration; null when ffprobe cannot read it. */
    fun info(file: File): Info? {
        if (!file.isFile || file.length() == 0L) return null
        val key = file.absolutePath
        cache[key]?.takeIf { it.first == file.lastModified() + file.length() }?.let { return it.second }
        val process = ProcessBuilder(
            "ffprobe", "-v", "error", "-print_format", "json", "-show_format", "-show_streams", file.absolutePath
        ).redirectErrorStream(false).start()
        val text = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) return null
        val json = JSONObject(text)
        val format = json.optJSONObject("format") ?: return null
        val array = json.optJSONArray("streams")
        val streams = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
        var rotation = 0
        val list = streams.map { s ->
            s.optJSONObject("tags")?.optString("rotate")?.toIntOrNull()?.let { rotation = (it + 360) % 360 }
            // Newer ffprobe gives it as the display matrix's counter-clockwise angle instead.
            val sideData = s.optJSONArray("side_data_list")
            (0 until (sideData?.length() ?: 0)).map { sideData!!.getJSONObject(it) }.firstOrNull { it.has("rotation") }
                ?.let { rotation = (360 - it.optDouble("rotation").toInt() % 360) % 360 }
            Stream(
                s.optString("codec_type"), s.optString("codec_name"), s.optInt("width"), s.optInt("height"),
                s.optString("sample_rate").toIntOrNull() ?: 0, s.optInt("channels")
            )
        }
        val info = Info(
            (format.optString("duration").toDoubleOrNull()?.times(1000))?.toLong() ?: 0L,
            format.optString("bit_rate").toIntOrNull() ?: 0, rotation, list
        )
        cache[key] = file.lastModified() + file.length() to info
        return info
    }

    /** MediaMetadataRetriever's values for the file, by METADATA_KEY_*. */
    fun metadata(file: File): Map<Int, String> {
        val info = info(file) ?: return emptyMap()
        val video = info.video
        // The MIME type is always video/mp4 here, whatever the container, while Android's
        // MediaMetadataRetriever reports the file's own type.
        val map = mutableMapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to info.durationMs.toString(),
            MediaMetadataRetriever.METADATA_KEY_BITRATE to info.bitrate.toString(),
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4",
        )
        if (video != null) {
            map[MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO] = "yes"
            map[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH] = video.width.toString()
            map[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT] = video.height.toString()
            map[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION] = info.rotation.toString()
        }
        if (info.streams.any { it.type == "audio" }) map[MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO] = "yes"
        return map
    }

    /** A PNG of the frame at [timeMs], at most 480 px wide; null when ffmpeg cannot take it. */
    fun frame(file: File, timeMs: Long): File? {
        val out = File.createTempFile("frame", ".png")
        // The frame is scaled to at most 480 px wide, while Android's getFrameAtTime returns it at
        // the video's own size.
        val code = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", "%.3f".format(timeMs / 1000.0), "-i", file.absolutePath,
            "-frames:v", "1", "-vf", "scale='min(480,iw)':-2", out.absolutePath
        ).redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor()
        return out.takeIf { code == 0 && it.length() > 0 }
    }
}
