/*
 * Singleton that fans merge progress and completion out to registered listeners, delivering each
 * update through postTask. markRunning sets the running flag. notifyFinished clears it and also
 * empties the listener set after delivery, so listeners must register again for each run.
 */
package app.ffmpeg

import java.io.File
import java.util.Collections
import kotlin.math.min
import app.picker.insertToMediaStore
import app.picker.toMediaItem
import app.util.postTask

object ProgressDispatcher {
    private val progressListeners = Collections.synchronizedCollection(LinkedHashSet<MergeProgressListener>())
    private var running = false

    fun addProgressListener(listener: MergeProgressListener) {
        progressListeners.add(listener)
    }

    @Synchronized
    fun notifyFinished(isCanceled: Boolean, vararg outputs: String) {
        // Only the first path is used, and only when not canceled; the media item is loaded and
        // inserted into the media store on the calling thread before posting.
        val output = if (!isCanceled && outputs.isNotEmpty()) {
            File(outputs[0]).toMediaItem().also {
                it.loadMetadata()
                it.insertToMediaStore()
            }
        } else {
            null
        }
        postTask {
            for (listener in progressListeners) {
                listener.onProgressFinished(isCanceled, output)
            }
            progressListeners.clear()
            running = false
        }
    }

    fun isRunning() = running
    fun removeProgressListener(listener: MergeProgressListener) {
        progressListeners.remove(listener)
    }

    @Synchronized
    fun markRunning() {
        running = true
    }

    fun notifyProgress(progress: Float) {
        postTask {
            progressListeners.forEach {
                // Values above 100 are capped at 100.
                it.onProgressUpdate(min(progress, 100f))
            }
        }
    }

    fun calculateProgress(processedDuration: Long, totalDuration: Long): Float {
        // For example, 30000 of 60000 gives 50. A zero total gives a non-finite result.
        return processedDuration * 100f / totalDuration
    }
}
