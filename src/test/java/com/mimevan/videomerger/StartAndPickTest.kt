/*
 * Robolectric tests of the main screen's mode buttons, the storage permission check before a
 * picker opens, and the single and multiple clip pickers. A permission request shows up as a
 * started REQUEST_PERMISSIONS intent, and the test answers it itself by calling
 * onRequestPermissionsResult. openFolder opens one of the two library folders, Camera or Download,
 * in a picker, and tap clicks a grid cell once its view holder exists.
 */
package com.mimevan.videomerger

import android.Manifest
import android.content.pm.PackageManager
import app.util.PermissionHelper
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.picker.MediaEntity
import com.mimevan.videomerger.main.MainActivity
import com.mimevan.videomerger.merge.HorizontalActivity
import com.mimevan.videomerger.merge.ParallelActivity
import com.mimevan.videomerger.picker.MultiPickerActivity
import com.mimevan.videomerger.picker.PickerActivity
import com.mimevan.videomerger.picker.PickerDirView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndPickTest {
    @Before
    fun setUp() {
        Host.installDevice()
    }

    private val modes = listOf(R.id.mode_sequence, R.id.mode_horizontal, R.id.mode_vertical, R.id.mode_mirror, R.id.mode_picture_in_picture)

    @Test
    fun launcherStartsMainScreenWithItsFiveModes() {
        val main = Host.launch().get()
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
        // isShown is true only when the view and all its ancestors are visible, so each button
        // must be reachable on screen.
        modes.forEach { assertTrue(main.findViewById<View>(it).isShown) }
    }

    @Test
    fun modeOpensItsPickerOnlyWithStoragePermission() {
        val main = Host.launch().get()
        Device.click(main, R.id.mode_horizontal)
        // Without the permission, the click starts only the request; the next null shows no picker
        // was started with it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        assertNull(shadowOf(main).nextStartedActivity)
        // A request that the platform answers with nothing, as it does a cancelled one, is no grant.
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(main).nextStartedActivity)

        // One permission granted and another denied as the platform may ask again: no settings.
        val asker = Device.start(MainActivity::class.java, Intent().putExtra("key_is_user_launch", false))
        var denied = false
        // The trailing block is the granted branch, left empty here, and onDenied records the
        // refusal.
        PermissionHelper.requestPermissionsOrElse(asker, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            onDenied = { denied = true }) {}
        // CAMERA is marked as one the platform may ask for again, so after the mixed answer only
        // the request intent may have started, with no settings screen, and onDenied must have
        // run.
        shadowOf(Device.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        asker.onRequestPermissionsResult(shadowOf(asker).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(asker).nextStartedActivity.action)
        assertNull(shadowOf(asker).nextStartedActivity)
        assertTrue(denied)

        // Once the permission is granted, the same click opens the multi-picker for exactly two
        // clips and names the horizontal editor in key_data.
        shadowOf(Device.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        Device.click(main, R.id.mode_horizontal)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MultiPickerActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("key_min_count", 0))
        assertEquals(2, intent.getIntExtra("key_max_count", 0))
        assertEquals(HorizontalActivity::class.java.name, intent.getStringExtra("key_data"))
    }

    /**
     * The picker must show exactly two folders. The one whose first part matches name is clicked,
     * and the grid is returned once it has items. An unknown name makes first throw.
     */
    private fun <A : Activity> openFolder(activity: A, name: String): RecyclerView {
        val folders = activity.findViewById<PickerDirView>(R.id.dir_recycler_view)
        Device.waitFor { folders.adapter?.itemCount?.takeIf { it == 2 } }
        val position = (0 until 2).first { (folders.adapter as PickerDirView.DirAdapter).getItem(it).first == name }
        Device.waitFor { folders.findViewHolderForAdapterPosition(position) }.itemView.performClick()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        Device.waitFor { grid.adapter?.itemCount?.takeIf { it > 0 } }
        return grid
    }

    private fun tap(grid: RecyclerView, position: Int) =
        Device.waitFor { grid.findViewHolderForAdapterPosition(position) }.itemView.performClick()

    @Test
    fun singlePickerListsFoldersAndReturnsTheTappedClip() {
        val intent = Intent().putExtra("key_data", PickerActivity::class.java.name).putExtra("key_type", 1)
        val picker = Device.start(PickerActivity::class.java, intent)
        val grid = openFolder(picker, "Download")
        tap(grid, 0)
        // One tap ends the single picker with RESULT_OK and the tapped clip, the Download folder's
        // first one, named portrait.
        Device.waitFor { picker.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val clip = shadowOf(picker).resultIntent.getParcelableExtra<MediaEntity>("key_data")!!
        assertEquals("portrait", clip.name)
    }

    @Test
    fun multiPickerKeepsItsCountsAndOpensTheEditorWithTheClips() {
        val intent = Intent().putExtra("key_min_count", 2).putExtra("key_max_count", 2)
            .putExtra("key_data", HorizontalActivity::class.java.name)
        val picker = Device.start(MultiPickerActivity::class.java, intent)
        val grid = openFolder(picker, "Camera")
        tap(grid, 0)
        // With one of the two needed clips picked, confirm is disabled, and the click below must
        // start nothing.
        assertFalse(picker.findViewById<View>(R.id.confirm).isEnabled)
        picker.findViewById<View>(R.id.confirm).performClick()
        assertNull(shadowOf(picker).nextStartedActivity)

        tap(grid, 1)
        val third = openFolder(picker, "Download")
        tap(third, 0)
        // After a third tap, from the other folder, the selected row still holds two clips, the
        // maximum count.
        assertEquals(2, picker.findViewById<android.view.ViewGroup>(R.id.selected).childCount)

        Device.click(picker, R.id.confirm)
        val editor = shadowOf(picker).nextStartedActivity
        // Although key_data named the horizontal editor, the side-by-side editor opens with
        // key_type false. It gets the two Camera clips, so the Download clip was not added.
        assertEquals(ParallelActivity::class.java.name, editor.component!!.className)
        assertFalse(editor.getBooleanExtra("key_type", true))
        val clips = editor.getParcelableArrayExtra("key_data")!!.map { (it as MediaEntity).name }
        assertEquals(setOf("beach", "city"), clips.toSet())
    }
}
