package com.mimevan.videomerger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.picker.MediaEntity
import app.picker.toMediaItem
import com.mimevan.videomerger.output.MyDocumentsActivity
import com.mimevan.videomerger.result.MediaResultActivity
import host.Host
import host.MediaLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OutputsTest {
    private lateinit var library: MediaLibrary
    private lateinit var outputs: List<File>

    @Before
    fun setUp() {
        library = Host.installDevice()
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoMerger")
        outputs = Device.clips().take(2).map { File(it.path!!).copyTo(File(folder, "Merged_${it.name}.mp4"), true) }
        library.scan(folder)
    }

    private fun result(file: File) = Device.start(
        MediaResultActivity::class.java, Intent().putExtra("key_data", file.toMediaItem()).putExtra("key_from_documents", true)
    )

    private fun answer(action: (AlertDialog) -> Unit) {
        val dialog = Device.waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog }
        action(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun renameTakesANewNameAndRefusesAnEmptyOne() {
        val screen = result(outputs[0])
        Device.click(screen, R.id.rename)
        answer { findEdit(it).setText("") }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        assertEquals(outputs[0].name, library.displayNameOf(outputs[0]))

        Device.click(screen, R.id.rename)
        answer { findEdit(it).setText("Holiday") }
        Device.waitFor { screen.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Holiday.mp4", library.displayNameOf(outputs[0]))
    }

    private fun findEdit(dialog: AlertDialog): EditText =
        dialog.window!!.decorView.let { root -> generateSequence(listOf(root)) { level ->
            level.filterIsInstance<android.view.ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first() }

    @Test
    fun deleteRemovesTheFileAndItsRow() {
        val screen = result(outputs[1])
        Device.click(screen, R.id.delete)
        answer { }
        Device.waitFor { screen.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertFalse(outputs[1].exists())
        assertFalse(library.contains(outputs[1]))
    }

    @Test
    fun myDocumentsListsTheOutputsAndOpensTheTappedOne() {
        val docs = Device.start(MyDocumentsActivity::class.java)
        val grid = docs.findViewById<RecyclerView>(R.id.recycler_view)
        Device.waitFor { grid.adapter?.itemCount?.takeIf { it == 2 } }
        Device.waitFor { grid.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        val opened = Device.waitFor { shadowOf(docs).nextStartedActivity }
        assertEquals(MediaResultActivity::class.java.name, opened.component!!.className)
        val entity = opened.getParcelableExtra<MediaEntity>("key_data")!!
        assertTrue(outputs.any { it.path == entity.path })
    }
}
