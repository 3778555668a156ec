/*
 * Plans and runs an FFmpeg merge of the first two entries in dataList, so the list needs at least
 * two items. layoutLazy works out a single zoom factor, the scaled size of each video and the
 * output view size. overlayPointLazy reads that factor to place a crop origin. runMerge passes
 * both results to FFmpegHelper.exportVideo. clearState triggers that run and logs how long it
 * took, and cancel goes through FFmpegHelper's cancelEncoding.
 */
package app.ffmpeg

import android.graphics.Point
import android.graphics.Rect
import android.util.Size
import com.mimevan.videomerger.merge.BaseMergerActivity
import com.mimevan.videomerger.util.evenFloor
import java.io.File
import kotlin.math.min
import app.merge.MergeMode
import video.output.OutputFiles
import app.picker.MediaEntity
import app.util.logDebug

private const val TAG = "ParallelTask"

class MergeTask(
    private val dataList: List<MediaEntity>,
    private val finalTitle: String,
    private val durationMs: Long,
    private val mode: MergeMode,
    private val resolution: Int,
    private val videoBitRate: Int,
    private val cropRect: Rect?
) : EncodeTask {
    /**
     * Created on first access from either resultFiles or runMerge, and only the File half of the
     * returned pair is kept.
     */
    private val outFile by lazy { OutputFiles.createOutputFile(finalTitle, durationMs).second }

    // 缩放比例，以及（视频1尺寸，视频2尺寸，输出尺寸）
    private val layoutLazy = lazy {
        val v1 = dataList[0]
        val v2 = dataList[1]

        // Each clip's speed is used as an extra multiplier on its thumbnail size.
        val scale1 = v1.speed
        val scale2 = v2.speed

        val v1Width = v1.thumbSize.width
        val v1Height = v1.thumbSize.height

        val v2Width = v2.thumbSize.width
        val v2Height = v2.thumbSize.height

        val baseSize = BaseMergerActivity.outputSize(mode, dataList)

        val baseWidth = baseSize.width
        val baseHeight = baseSize.height

        val zoomScale: Float
        val viewSize: Size
        when (mode) {
            MergeMode.PIP_MODE -> {
                // The short side of the base size is scaled to resolution, e.g. a 1280x720 base
                // with resolution 1080 gives 1.5 and a 1920x1080 view.
                zoomScale = resolution * 1.0f / min(baseWidth, baseHeight)
                val w = (baseWidth * zoomScale).evenFloor()
                val h = (baseHeight * zoomScale).evenFloor()
                viewSize = Size(w, h)
            }

            else -> {
                // The base is fitted inside a preset size. For a 1000x500 base (ratio 2.0) in
                // 1920x1080 (ratio about 1.78), the base is wider, so the scale is 1920/1000 =
                // 1.92.
                val outputSize = pickOutputSize(baseWidth, baseHeight, resolution)
                zoomScale = if (resolution >= 0) {
                    if (baseWidth * 1.0f / baseHeight >= outputSize.width * 1.0f / outputSize.height) {
                        outputSize.width * 1.0f / baseWidth
                    } else {
                        outputSize.height * 1.0f / baseHeight
                    }
                } else {
                    // A negative resolution keeps scale 1, but viewSize still comes from
                    // pickOutputSize, which gives the 1920x1080 default for unmatched values.
                    1f
                }
                viewSize = outputSize
            }
        }
        // With a crop, the first video's size comes from the crop rectangle, and its speed is not
        // applied.
        val zoomV1 = if (cropRect == null) {
            Size(
                (v1Width * zoomScale * scale1).evenFloor(),
                (v1Height * zoomScale * scale1).evenFloor()
            )
        } else {
            Size(
                (cropRect.width() * zoomScale).evenFloor(),
                (cropRect.height() * zoomScale).evenFloor()
            )
        }
        val zoomV2 = Size(
            (v2Width * zoomScale * scale2).evenFloor(),
            (v2Height * zoomScale * scale2).evenFloor()
        )
        // runMerge hands only the Triple (first video, second video, view) to exportVideo, and
        // zoomScale is reused by overlayPointLazy.
        zoomScale to Triple(zoomV1, zoomV2, viewSize)
    }

    private val overlayPointLazy = lazy {
        val (zoomScale, _) = layoutLazy.value
        if (cropRect != null) {
            // Scales the crop's top-left corner by the same factor and truncates it, e.g. left 100
            // at 1.5 gives 150. The result is null when there is no crop.
            Point((cropRect.left * zoomScale).toInt(), (cropRect.top * zoomScale).toInt())
        } else {
            null
        }
    }

    private val layout by layoutLazy
    private val overlayPoint by overlayPointLazy

    /**
     * 根据宽高方向与目标分辨率短边，选取预设的输出尺寸；未匹配的短边使用 1920x1080。
     */
    private fun pickOutputSize(baseW: Int, baseH: Int, short: Int): Size {
        // A square base counts as portrait.
        val landscape = baseW > baseH
        val (sw, sh) = when (short) {
            270 -> if (landscape) 480 to 270 else 270 to 480
            360 -> if (landscape) 640 to 360 else 360 to 640
            540 -> if (landscape) 960 to 540 else 540 to 960
            720 -> if (landscape) 1280 to 720 else 720 to 1280
            else -> if (landscape) 1920 to 1080 else 1080 to 1920
        }
        return Size(sw, sh)
    }

    override val resultFiles: Pair<String, File>
        get() = BaseMergerActivity.modeLabel(mode) to outFile


    /**
     * Measures the time spent inside the runMerge call.
     */
    override fun clearState() {
        val start = System.currentTimeMillis()
        runMerge()
        logDebug(TAG, "ff执行时间：${System.currentTimeMillis() - start} ms")
    }

    private fun runMerge() {
        logDebug(TAG, "尺寸：${layout.first} ${layout.second}")
        FFmpegHelper.exportVideo(
            mode,
            dataList,
            outFile.absolutePath,
            durationMs,
            layout.second,
            videoBitRate,
            overlayPoint
        )
    }

    /**
     * Cancels through FFmpegHelper's cancelEncoding rather than through any state held by this
     * task.
     */
    override fun cancel() {
        FFmpegHelper.cancelEncoding()
    }
}
