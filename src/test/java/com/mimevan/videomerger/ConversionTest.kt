/*
 * Robolectric tests of a conversion that is cancelled while it runs and of one whose command
 * fails. Each test opens a two-clip side-by-side editor, saves it through Device.convert to reach
 * the conversion screen, and then waits until ProgressDispatcher reports no running job. Only then
 * does it check that the screen is finishing and, for a cancel, that no output file was left.
 */
package com.mimevan.videomerger

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ffmpeg.ProgressDispatcher
import app.picker.MediaEntity
import com.mimevan.videomerger.convert.ConvertManager
import com.mimevan.videomerger.merge.ParallelActivity
import host.Host
import host.MediaLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    @Before
    fun setUp() {
        Host.installDevice()
    }

    /**
     * key_type false is passed with the clips, and Device.editor returns only after the editor's
     * loading dialog has closed.
     */
    private fun editor(clips: List<MediaEntity>) =
        Device.editor(ParallelActivity::class.java, Intent().putExtra("key_data", clips.toTypedArray()).putExtra("key_type", false))

    /**
     * Unlike Device.clips, the entity gets a file URI rather than a media store one, with the
     * file's name without extension, its size and its path.
     */
    private fun clipOf(file: File) = MediaEntity(Uri.fromFile(file), file.nameWithoutExtension, file.length()).apply { path = file.path }

    @Test
    fun backThenOkCancelsTheRunningConversionAndLeavesNoOutput() {
        // A clip long enough that its conversion is still running when Back is pressed.
        val long = MediaLibrary.makeClip(File("target/long.mp4"), "testsrc", "320x180:r=30", 60)
        val convert = Device.convert(editor(listOf(clipOf(long), Device.clips()[1])))
        // The conversion screen gets the task id in key_data, and the second part of the task
        // result is the output file checked at the end.
        val output = ConvertManager.getTaskResult(convert.intent.getIntExtra("key_data", 0))!!.second
        val percent = convert.findViewById<TextView>(R.id.progress_value)
        // Back is pressed only once a percentage is shown, so the cancel reaches a job that has
        // started.
        Device.waitFor { percent.text.takeIf { it.endsWith("%") } }
        convert.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.waitFor { true.takeIf { !ProgressDispatcher.isRunning() } }
        assertTrue(convert.isFinishing)
        assertFalse(output.exists())
    }

    @Test
    fun aCommandThatFailsShowsTheFailure() {
        val beach = Device.clips().first()
        val gone = File("target/gone.mp4").also { File(beach.path!!).copyTo(it, overwrite = true) }
        val clip = clipOf(gone)
        val editor = editor(listOf(clip, Device.clips()[1]))
        // Metadata is read while the copy still exists. The file is then deleted, so the editor
        // accepts the clip but the conversion command has no input.
        clip.loadMetadata()
        gone.delete()
        val convert = Device.convert(editor)
        Device.waitFor { true.takeIf { !ProgressDispatcher.isRunning() } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(convert.getString(R.string.operation_failure), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // waitFor with a constant true returns after one idle and one service pass, enough to
        // handle the button click.
        Device.waitFor { true }
        assertTrue(convert.isFinishing)
    }
}
