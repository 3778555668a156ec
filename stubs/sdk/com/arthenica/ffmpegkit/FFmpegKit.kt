// Stand-in for FFmpegKit (not served by any registry here): the same calls, doing the real work by
// running Debian's `ffmpeg` with the same arguments. Statistics come from ffmpeg's progress
// output; the return code is ffmpeg's own, 0 on success and 255 when cancelled.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

/** Progress of the running command: [getTime] is the media time written so far, in ms. */
class Statistics(private val time: Long) {
    fun getTime(): Long = time
}

class ReturnCode(private val value: Int) {
    fun getValue(): Int = value

    override fun toString() = value.toString()

    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255
    }
}

class FFmpegSession(private val returnCode: ReturnCode, private val output: String) {
    fun getReturnCode(): ReturnCode = returnCode
    fun getOutput(): String = output
}

object FFmpegKitConfig {
    @Volatile
    internal var statisticsCallback: StatisticsCallback? = null

    @JvmStatic
    fun enableStatisticsCallback(callback: StatisticsCallback?) {
        statisticsCallback = callback
    }

    /**
     * A path ffmpeg can read the content [uri] through: the file behind it in the media store, or
     * "saf:-1" (FFmpegKit's value for a uri it could not open) when there is none.
     */
    @JvmStatic
    fun getSafParameterForRead(context: Context, uri: Uri): String {
        // This reads the media store's file path, unlike FFmpegKit, which opens the uri as a
        // descriptor. Uris that are not in the media store give saf:-1.
        val path = try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        return if (path != null && File(path).canRead()) path else "saf:-1"
    }
}

object FFmpegKit {
    private val timeRegex = Regex("time=(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
    private var running: Process? = null
    @Volatile
    private var cancelled = false

    /** Runs ffmpeg with [arguments] and waits for it to end. */
    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession {
        val process = synchronized(this) {
            cancelled = false
            ProcessBuilder(listOf("ffmpeg", "-nostdin") + arguments).redirectErrorStream(true).start()
                .also { running = it }
        }
        val output = StringBuilder()
        val reader = process.inputStream.bufferedReader()
        val line = StringBuilder()
        while (true) {
            // A cancel destroys the process, which closes its output under this read.
            val c = try { reader.read() } catch (e: java.io.IOException) { -1 }
            if (c < 0 || c == '\r'.code || c == '\n'.code) {
                if (line.isNotEmpty()) {
                    output.append(line).append('\n')
                    timeRegex.find(line)?.let { match ->
                        val (sign, h, m, s) = match.destructured
                        if (sign.isEmpty()) {
                            val ms = (h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong()
                            statisticsCallback()?.apply(Statistics(ms))
                        }
                    }
                    line.setLength(0)
                }
                if (c < 0) break
            } else {
                line.append(c.toChar())
            }
        }
        val code = process.waitFor()
        synchronized(this) { running = null }
        return FFmpegSession(ReturnCode(if (cancelled) ReturnCode.CANCEL else code), output.toString())
    }

    private fun statisticsCallback() = FFmpegKitConfig.statisticsCallback

    /** Ends the running command; its session then reports [ReturnCode.CANCEL]. */
    @JvmStatic
    fun cancel() {
        synchronized(this) {
            cancelled = true
            // FFmpegKit's cancel ends every running session. Here it ends only the most recently
            // started process.
            running?.destroy()
        }
    }
}
