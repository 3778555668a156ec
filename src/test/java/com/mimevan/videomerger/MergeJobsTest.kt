/*
 * End-to-end Robolectric tests of the merge modes: sequence, side by side, stacked, mirror and
 * picture in picture. output opens an editor with the given clips, saves through Device.save,
 * which waits for ProgressDispatcher to report the job finished, and probes the file with Ffprobe.
 * Durations are compared within 150 ms by the private assertEquals at the end. Other tests drive
 * editors by hand: a drag in the sequence list, a clip replaced in the mirror editor and checked
 * on one frame read through an ffmpeg process, and the sound boxes of the picture-in-picture
 * editor.
 */
package com.mimevan.videomerger

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.ImageView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.merge.SequenceAdapter
import com.mimevan.videomerger.merge.ParallelActivity
import com.mimevan.videomerger.merge.PipActivity
import com.mimevan.videomerger.merge.SequenceActivity
import com.mimevan.videomerger.result.MediaResultActivity
import host.Ffprobe
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MergeJobsTest {
    @Before
    fun setUp() {
        Host.installDevice()
    }

    /**
     * With vertical null, key_type is left out, as the sequence and picture-in-picture calls do.
     */
    private fun output(editor: Class<out android.app.Activity>, clips: List<app.picker.MediaEntity>, vertical: Boolean? = null): Ffprobe.Info {
        val intent = Intent().putExtra("key_data", clips.toTypedArray())
        vertical?.let { intent.putExtra("key_type", it) }
        // Device.save returns the entity given to onProgressFinished, so a null here means the job
        // finished without an output.
        val result = Device.save(Device.editor(editor, intent))
        assertNotNull(result)
        return Ffprobe.info(File(result!!.path!!))!!
    }

    @Test
    fun sequenceRunsTheClipsOneAfterAnother() {
        val clips = Device.clips()
        val info = output(SequenceActivity::class.java, clips)
        // The three library clips of 2000, 3000 and 4000 ms played back to back must give 9000 ms.
        assertEquals(2000L + 3000 + 4000, info.durationMs, 150.0)
        // The conversion screen was in front, so the result opens at once.
        val opened = generateSequence { shadowOf(Device.app).nextStartedActivity }.map { it.component!!.className }.toList()
        assert(MediaResultActivity::class.java.name in opened) { "opened $opened" }
    }

    @Test
    fun draggingARowByItsHandlePastAnotherReordersTheSequence() {
        val editor = Device.editor(SequenceActivity::class.java, Intent().putExtra("key_data", Device.clips().toTypedArray()))
        val list = editor.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as SequenceAdapter
        val second = Device.waitFor { list.findViewHolderForAdapterPosition(1) }.itemView
        val dragged = adapter.data[1].name
        val handle = second.findViewById<View>(R.id.drag)
        // The touch point is the handle's centre in list coordinates: the row's offset in the list
        // plus the handle's offset in the row plus half its size.
        val x = second.left + handle.left + handle.width / 2f
        val y = second.top + handle.top + handle.height / 2f
        // All events of the gesture share one down time, so the list sees them as a single drag.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, dy: Float) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y + dy, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Down past the third row, staying inside the list (out of it, the helper scrolls the list).
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, second.height * 1.3f * it / 10) }
        // The finger is released 1.3 row heights below where it went down. For rows 100 px tall,
        // the moves step by 13 px up to 130 px, so the dragged row should end at index 2.
        touch(MotionEvent.ACTION_UP, second.height * 1.3f)
        assertEquals(dragged, adapter.data[2].name)
    }

    @Test
    fun sideBySideIsAsWideAsBothAndStackedAsTallAsBoth() {
        // The first two library clips are used, the 2000 ms one and the 3000 ms one.
        val (beach, city) = Device.clips()
        val wide = output(ParallelActivity::class.java, listOf(beach, city), vertical = false)
        val tall = output(ParallelActivity::class.java, listOf(beach, city), vertical = true)
        // Side by side lasts as long as the longer clip, 3000 ms, not the sum. The width and
        // height checks tell the two layouts apart.
        assertEquals(3000L, wide.durationMs, 150.0)
        assert(wide.video!!.width > wide.video!!.height) { "wide ${wide.video!!.width}x${wide.video!!.height}" }
        assert(tall.video!!.height > tall.video!!.width) { "tall ${tall.video!!.width}x${tall.video!!.height}" }
    }

    @Test
    fun mirrorAndPictureInPictureMakeTheirVideos() {
        val (beach, city) = Device.clips()
        // One clip with key_type false gives the mirror, as long as that clip: 2000 ms.
        val mirror = output(ParallelActivity::class.java, listOf(beach), vertical = false)
        assertEquals(2000L, mirror.durationMs, 150.0)

        // Another clip picked in the mirror editor is mirrored in its turn: the left half is the
        // right half flipped.
        val editor = Device.editor(ParallelActivity::class.java, Intent().putExtra("key_data", arrayOf(beach)).putExtra("key_type", false))
        // The old drawable is kept so the wait below ends only when the new clip's thumbnail
        // replaces it.
        val shown = editor.findViewById<ImageView>(R.id.video1).drawable
        Device.click(editor, R.id.video1)
        // The picker's answer is fed back by hand, as if the user had picked the second clip.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("key_data", city))
        Device.waitFor { editor.findViewById<ImageView>(R.id.video1).drawable.takeIf { it !== shown } }
        val replaced = File(Device.save(editor)!!.path!!)
        assertEquals(3000L, Ffprobe.info(replaced)!!.durationMs, 150.0)
        // One frame at 1 s is read as raw grey bytes: one byte per pixel, in rows of the video's
        // width.
        val frame = ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", replaced.path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-")
            .start().inputStream.readBytes()
        val width = Ffprobe.info(replaced)!!.video!!.width
        // Each left-half pixel is compared with its mirror column or with the same column half a
        // width to the right, and the absolute differences are averaged over the frame. At width
        // 640, column 10 pairs with 629 when mirrored and with 330 when shifted.
        fun difference(mirrored: Boolean) = frame.indices.filter { it % width < width / 2 }.sumOf { i ->
            val column = i % width
            val other = i - column + (if (mirrored) width - 1 - column else column + width / 2)
            abs((frame[i].toInt() and 255) - (frame[other].toInt() and 255))
        }.toDouble() / frame.size
        // The mirrored pairing must match at least four times better than the shifted one.
        assert(difference(true) * 4 < difference(false)) { "mirrored ${difference(true)}, shifted ${difference(false)}" }

        val pip = output(PipActivity::class.java, listOf(beach, city))
        // Picture in picture runs for the longer clip, 3000 ms.
        assertEquals(3000L, pip.durationMs, 150.0)

        // The overlay's sound turned off, then the clips swapped: the new overlay plays its sound
        // and its box says so.
        val pipEditor = Device.editor(PipActivity::class.java, Intent().putExtra("key_data", arrayOf(beach, city)))
        val pipView = pipEditor.findViewById<View>(R.id.pip_view)
        // A tap at the view's bottom-left corner, at x 1 and one pixel above the bottom edge;
        // after it the second sound box must be checked.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            pipView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, pipView.height - 1f, 0))
        }
        val mute = pipEditor.findViewById<CheckBox>(R.id.is_mute2)
        assertTrue(mute.isChecked)
        Device.click(pipEditor, R.id.swap)
        assertFalse(mute.isChecked)
    }

    /**
     * Passes when the gap is within delta. For example, 9120 against 9000 passes at delta 150, but
     * 9200 fails.
     */
    private fun assertEquals(expected: Long, actual: Long, delta: Double) =
        assert(abs(expected - actual) <= delta) { "expected $expected, was $actual" }
}
