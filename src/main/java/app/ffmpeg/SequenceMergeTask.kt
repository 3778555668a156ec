/*
 * Merges clips end to end, first with the native composer. If that composer reports failure, the
 * partial output is deleted and the merge falls back to FFmpegHelper.exportSequence with the same
 * file, size and bit rate. Composer progress and completion are forwarded to ProgressDispatcher.
 * cancel targets the composer while one exists and otherwise FFmpeg.
 */
package app.ffmpeg

import android.util.Range
import app.analytics.EventLogger
import com.mimevan.videomerger.merge.BaseMergerActivity
import java.io.File
import app.merge.MergeMode
import media.transcode.MergeComposer as NativeComposer
import video.output.OutputFiles
import app.picker.MediaEntity
import app.util.logDebug

private const val TAG = "SequenceTask"

class SequenceMergeTask(
    private val dataList: List<MediaEntity>,
    private val finalTitle: String,
    private val durationMs: Long,
    private val resolution: Int,
    private val videoBitRate: Int,
) : EncodeTask {
    private var composer: NativeComposer? = null
    private val outFile by lazy { OutputFiles.createOutputFile(finalTitle, durationMs).second }
    private val outputSize by lazy {
        val baseSize = BaseMergerActivity.outputSize(MergeMode.SEQUENCE_MODE, dataList)
        BaseMergerActivity.scaleSize(baseSize.width, baseSize.height, resolution)
    }

    private fun mergeSequence() {
        FFmpegHelper.exportSequence(
            dataList,
            this.outFile.absolutePath,
            durationMs,
            outputSize,
            videoBitRate
        )
    }

    private fun startComposer() {
        // Each clip is given a range from 0 to its duration multiplied by 1000, so the whole clip
        // is used.
        val contentList = dataList.map { android.util.Pair(it, Range(0L, it.duration * 1000L)) }
        composer = NativeComposer(contentList, outFile.absolutePath)
            .setVideoBitRate(videoBitRate)
            .setOutputSize(outputSize)
            .setCallback(MergeCallback())
        composer?.start()
    }

    override val resultFiles: Pair<String, File>
        get() = BaseMergerActivity.modeLabel(MergeMode.SEQUENCE_MODE) to outFile

    override fun clearState() {
        startComposer()
    }

    private inner class MergeCallback : NativeComposer.Callback {
        override fun onProgress(progress: Float) {
            // The composer's progress value is multiplied by 100 before dispatch.
            ProgressDispatcher.notifyProgress(progress * 100)
            logDebug(TAG, "GPUVideoMergeComposer progress:$progress")
        }

        override fun onCompleted(isCanceled: Boolean) {
            // On cancel, the dispatcher ignores the path, so deleting the file afterwards does not
            // affect the finished callback.
            ProgressDispatcher.notifyFinished(isCanceled, outFile.absolutePath)
            if (isCanceled) {
                outFile.delete()
                EventLogger.logEvent("NativeMerge_Cancel")
            } else {
                EventLogger.logEvent("NativeMerge_Success")
            }
            logDebug(TAG, "GPUVideoMergeComposer completed isCanceled=$isCanceled")
        }

        override fun onFailure(exception: Exception, failedContent: MediaEntity) {
            logDebug(
                TAG,
                "GPUVideoMergeComposer failure:${exception.javaClass.simpleName} ${exception.message} entity:$failedContent"
            )
            outFile.delete()
            // Clearing composer makes cancel fall through to FFmpeg during the fallback run.
            composer = null
            EventLogger.logEvent("NativeMerge_Failure")
            mergeSequence()
        }
    }

    override fun cancel() {
        // FFmpeg cancellation runs only when composer is null.
        composer?.cancel() ?: FFmpegHelper.cancelEncoding()
    }
}
