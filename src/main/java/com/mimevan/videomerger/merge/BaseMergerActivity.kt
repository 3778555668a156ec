package com.mimevan.videomerger.merge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.util.Size
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import com.mimevan.videomerger.R
import com.mimevan.videomerger.convert.ConvertActivity
import com.mimevan.videomerger.convert.ConvertManager
import com.mimevan.videomerger.picker.PickerActivity
import com.mimevan.videomerger.util.evenFloor
import app.core.AppContext
import app.merge.ResolutionDialog
import java.util.Arrays
import app.picker.MediaEntity
import app.merge.MergeMode
import video.output.FileNames.sanitize
import app.ffmpeg.MergeTask
import app.ffmpeg.SequenceMergeTask
import app.util.PermissionHelper
import app.util.getStringFormatted
import app.util.runWithDelayedDialog
import app.util.showFailureToast
import app.util.showProgressDialog
import app.util.withIoContext

abstract class BaseMergerActivity : BaseActivity() {

    protected abstract val viewModel: BaseMergerVM
    protected abstract val mode: MergeMode

    /** The base class for merge mode view models. */
    open class BaseMergerVM(stateHandle: SavedStateHandle) : ViewModel() {
        /** The media entities to merge. */
        private val items: Array<MediaEntity> by lazy { loadItems(stateHandle) }

        suspend fun mergeEntities(): List<MergeEntity> = withIoContext {
            items.mapTo(mutableListOf()) {
                it.loadMetadata()
                MergeEntity(it)
            }.also {
                // A single pick is padded with a copy of itself so later code can always read a
                // first and a second entry; the copy gets fresh fields rather than sharing the
                // same MediaEntity instance; it shows the cover already read, as a replaced clip's
                // copy does in ParallelActivity.
                if (it.size == 1) {
                    it.add(MergeEntity(twinOf(it[0].entity), it[0].videoCover))
                }
            }
        }

        /** Read the entities passed in the saved state, either a single one or an array. */
        protected open fun loadItems(stateHandle: SavedStateHandle): Array<MediaEntity> {
            // Throws if the key is absent; the caller must always pass data under "key_data".
            val data = stateHandle.get<Any>("key_data")!!
            val items = if (data is Array<*>) data else arrayOf(data)
            // Copies into a typed array, so an element that is not a MediaEntity fails here with
            // an ArrayStoreException.
            return Arrays.copyOf(items, items.size, Array<MediaEntity>::class.java)
        }
    }

    /** Asynchronously load the items that can be merged. */
    protected suspend fun loadData(): MutableList<MergeEntity> {
        val progress = showProgressDialog()
        progress.show()
        return viewModel.mergeEntities().toMutableList().also { progress.dismiss() }
    }

    /** Ask for the output resolution and submit the merge task. */
    protected fun performMerge(dataList: List<MediaEntity>, rect: Rect? = null) {
        val prefix = when (mode) {
            MergeMode.PIP_MODE -> "PIP"
            MergeMode.LEFT_RIGHT_MODE -> "Horizontal"
            MergeMode.UP_DOWN_MODE -> "Vertical"
            else -> "Sequence"
        }
        val title = sanitize("${prefix}_${dataList.first().name}_${dataList.last().name}")
        // Work waits until the activity is started, so the dialog is never shown while the screen
        // is in the background.
        lifecycleScope.launchWhenStarted {
            val (outputMs, bitrate) = withIoContext {
                var outputMs = 0L
                var bitrate = 0
                dataList.forEach {
                    it.loadMetadata()
                    // Sequence output runs for the sum of all durations, while side-by-side and
                    // PIP modes last as long as the longest input.
                    outputMs = when (mode) {
                        MergeMode.SEQUENCE_MODE -> outputMs + it.duration
                        else -> maxOf(outputMs, it.duration)
                    }
                    // The highest input bitrate is passed on to the resolution dialog.
                    bitrate = maxOf(bitrate, it.bitrate)
                }
                outputMs to bitrate
            }
            val outputSize = outputSize(mode, dataList)
            ResolutionDialog(
                context = this@BaseMergerActivity,
                durationMs = outputMs,
                bitrate = bitrate,
                sourceHeight = minOf(outputSize.width, outputSize.height)
            ) { (resolution, videoBitRate) ->
                val task = when (mode) {
                    MergeMode.SEQUENCE_MODE -> SequenceMergeTask(dataList, title, outputMs, resolution, videoBitRate)
                    else -> MergeTask(dataList, title, outputMs, mode, resolution, videoBitRate, rect)
                }
                val converterId = ConvertManager.submitTask(task)
                ConvertActivity.start(this@BaseMergerActivity, converterId)
                // The merge runs under ConvertManager, so this screen is closed once the task is
                // submitted.
                finish()
            }.showDialog()
        }
    }

    /** Let the user pick a single media item and pass it to [callback]. */
    fun pickSingleItem(
        callback: (MediaEntity) -> Unit
    ) {
        val bundle = bundleOf("key_data" to PickerActivity::class.java.name, "key_type" to 1)
        val intent = Intent(this, PickerActivity::class.java).also { it.putExtras(bundle) }

        PermissionHelper.launchForResult(this, intent) { result, data ->
            if (result != Activity.RESULT_OK) return@launchForResult
            // A missing or unreadable result falls through to the failure toast, while a cancelled
            // picker returns quietly.
            data?.getParcelableExtra<MediaEntity>("key_data")?.let {
                runWithDelayedDialog {
                    it.loadMetadata()
                    callback(it)
                }
                return@launchForResult
            }
            showFailureToast()
        }
    }

    /** The Data class representing a video entity that is being merged. */
    data class MergeEntity(
        val entity: MediaEntity,
        val videoCover: Bitmap? = MediaMetadataRetriever().let {
            try {
                it.setDataSource(AppContext.get(), entity.fastUri)
                it.frameAtTime
            } catch (e: Exception) {
                null
            } finally {
                // Runs on both success and failure so the retriever's native resources are always
                // freed.
                it.release()
            }
        },
    )

    companion object {
        /** A new MediaEntity for the same media as [first], with the metadata that [first] has read. */
        fun twinOf(first: MediaEntity) = MediaEntity(first.uri, first.name, first.byteSize, first.type).apply {
            path = first.path
            width = first.width
            height = first.height
            rotation = first.rotation
            bitrate = first.bitrate
            duration = first.duration
            isSelected = first.isSelected
        }

        /** Calculate the output size of the merged video for the given mode. */
        fun outputSize(mode: MergeMode, dataList: List<MediaEntity>): Size {
            // Reads indices 0 and 1 without a check, so the list must hold at least two items or
            // this throws.
            val first = dataList[0]
            val second = dataList[1]
            val firstScale = first.speed
            val secondScale = second.speed
            val firstSize = first.thumbSize
            val firstWidth = firstSize.width
            val firstHeight = firstSize.height
            val secondSize = second.thumbSize
            val secondWidth = secondSize.width
            val secondHeight = secondSize.height
            return when (mode) {
                // Widths are added after scaling, and the height is the smaller of the two.
                // Example: 640 and 480 wide at scale 1 give 1120.
                MergeMode.LEFT_RIGHT_MODE -> Size(
                    (firstWidth * firstScale + secondWidth * secondScale).toInt(),
                    minOf(firstHeight, secondHeight)
                )
                MergeMode.UP_DOWN_MODE -> Size(
                    minOf(firstWidth, secondWidth),
                    (firstHeight * firstScale + secondHeight * secondScale).toInt()
                )
                MergeMode.SEQUENCE_MODE -> {
                    // Starting at 1 keeps the size non-zero even when every item reports a zero
                    // display size.
                    var maxWidth = 1
                    var maxHeight = 1
                    for (entity in dataList) {
                        val size = entity.thumbSize
                        maxWidth = maxOf(maxWidth, size.width)
                        maxHeight = maxOf(maxHeight, size.height)
                    }
                    Size(maxWidth, maxHeight)
                }
                else -> Size(secondWidth, secondHeight)
            }
        }

        /** Scale a size so that its shorter side becomes [newHeight]; a negative value keeps the size. */
        fun scaleSize(width: Int, height: Int, newHeight: Int): Size {
            // The shorter side becomes newHeight and the longer side scales to keep the aspect,
            // floored to even. Example: 1920x1080 with 720 gives 720*1920/1080 = 1280, so
            // 1280x720.
            return if (newHeight < 0) Size(width, height) else if (width > height) {
                Size((newHeight * width * 1f / height).evenFloor(), newHeight)
            } else {
                Size(newHeight, (newHeight * height * 1f / width).evenFloor())
            }
        }

        /** The display name of the given merge mode. */
        fun modeLabel(mode: MergeMode): String = getStringFormatted(
            when (mode) {
                MergeMode.PIP_MODE -> R.string.mode_pip
                MergeMode.LEFT_RIGHT_MODE -> R.string.mode_horizontal
                MergeMode.UP_DOWN_MODE -> R.string.mode_vertical
                else -> R.string.mode_sequence
            }
        )
    }
}
