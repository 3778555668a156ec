/*
 * Robolectric tests of renaming and deleting merged files from My documents. setUp copies the
 * first two library clips into a folder under the public Movies directory as Merged_ files and
 * scans them, so the documents grid holds two items. openFromDocuments opens one item's result
 * screen, lets the test act on it, waits until the screen finishes and returns its result to My
 * documents, whose grid names() then reads. answer and findEdit fill in and confirm the dialogs
 * the result screen shows.
 */
package com.mimevan.videomerger

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.picker.MediaAdapter
import app.picker.MediaEntity
import com.mimevan.videomerger.output.MyDocumentsActivity
import com.mimevan.videomerger.result.MediaResultActivity
import host.Host
import host.MediaLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OutputsTest {
    private lateinit var library: MediaLibrary

    @Before
    fun setUp() {
        // The library is kept to look up display names and rows later.
        library = Host.installDevice()
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoMerger")
        // Overwrite is on, so copies left by an earlier run are replaced.
        Device.clips().take(2).forEach { File(it.path!!).copyTo(File(folder, "Merged_${it.name}.mp4"), true) }
        library.scan(folder)
    }

    private fun answer(action: (AlertDialog) -> Unit) {
        // as? turns a showing dialog of another type into null, so waiting goes on until the
        // latest showing one is an AlertDialog.
        val dialog = Device.waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog }
        action(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * The dialog's view tree is walked level by level until a level has no children, and the first
     * EditText found is returned. With none, first throws.
     */
    private fun findEdit(dialog: AlertDialog): EditText =
        dialog.window!!.decorView.let { root -> generateSequence(listOf(root)) { level ->
            level.filterIsInstance<android.view.ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first() }

    /**
     * Both are set by openFromDocuments, which must run before names() is called.
     */
    private lateinit var docs: MyDocumentsActivity
    private lateinit var grid: RecyclerView

    private fun names() = (grid.adapter as MediaAdapter).data.map { File(it.path!!).name }

    /** Opens the item at [position] of My documents; [act] on its result screen, whose answer My documents then gets. */
    private fun openFromDocuments(position: Int, act: (MediaResultActivity) -> Unit): File {
        docs = Device.start(MyDocumentsActivity::class.java)
        grid = docs.findViewById(R.id.recycler_view)
        // Waiting for both items before the tap keeps the chosen position stable.
        Device.waitFor { grid.adapter?.itemCount?.takeIf { it == 2 } }
        Device.waitFor { grid.findViewHolderForAdapterPosition(position) }.itemView.performClick()
        val opened = Device.waitFor { shadowOf(docs).nextStartedActivity }
        val screen = Robolectric.buildActivity(MediaResultActivity::class.java, opened).setup().get()
        act(screen)
        Device.waitFor { screen.isFinishing.takeIf { it } }
        // The result screen's code and data are handed back to My documents, as onActivityResult
        // would deliver them.
        shadowOf(docs).receiveResult(opened, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The file comes from the intent that opened the screen, so it is the path before any
        // rename.
        return File(opened.getParcelableExtra<MediaEntity>("key_data")!!.path!!)
    }

    @Test
    fun renameFromMyDocumentsRenamesTheFileAndKeepsItListedButRefusesAnEmptyName() {
        val file = openFromDocuments(0) { screen ->
            Device.click(screen, R.id.rename)
            // An empty name is refused, so the screen must still be open before the second rename.
            answer { findEdit(it).setText("") }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertFalse(screen.isFinishing)
            Device.click(screen, R.id.rename)
            answer { findEdit(it).setText("Holiday") }
        }
        // The new name keeps the .mp4 extension and the same folder.
        val renamed = File(file.parentFile, "Holiday.mp4")
        assertTrue(renamed.exists() && !file.exists())
        assertEquals("Holiday.mp4", library.displayNameOf(renamed))
        Device.waitFor { names().takeIf { "Holiday.mp4" in it } }
        // The grid still holds two items, so the renamed file replaced its old entry instead of
        // being added.
        assertEquals(2, names().size)

        // A file whose media row has gone is not renamed, and the screen stays to say so.
        val other = File(file.parentFile, names().first { it != "Holiday.mp4" })
        val id = Device.clips().first { it.path == other.path }.uri
        // The bytes are saved before the row is deleted and written back after, so the file exists
        // while its media row does not.
        val bytes = other.readBytes()
        Device.app.contentResolver.delete(id, null, null)
        other.writeBytes(bytes)
        // A null here confirms the media row is gone.
        assertNull(MediaEntity.createFromUri(id, 1))
        // The screen is opened as if from My documents, with the entity built by hand, since the
        // media store no longer lists it.
        val screen = Device.start(MediaResultActivity::class.java, Intent().putExtra("key_from_documents", true)
            .putExtra("key_data", MediaEntity(id, other.nameWithoutExtension, other.length()).apply { path = other.path }))
        Device.click(screen, R.id.rename)
        answer { findEdit(it).setText("Lost") }
        // The failure toast must show, the screen must stay, and the file must be left under its
        // old name.
        assertEquals(Device.app.getString(R.string.operation_failure), Device.waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(screen.isFinishing)
        assertTrue(other.exists())
    }

    @Test
    fun deleteFromMyDocumentsRemovesTheFileItsRowAndItsItem() {
        val file = openFromDocuments(1) { screen ->
            Device.click(screen, R.id.delete)
            // The empty action confirms the delete dialog without changing it.
            answer { }
        }
        assertFalse(file.exists())
        assertFalse(library.contains(file))
        // The grid drops to one item only after My documents handles the returned result.
        Device.waitFor { names().takeIf { it.size == 1 } }
    }
}
