package com.mimevan.videomerger

import android.app.Activity
import android.content.ContentUris
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import app.ffmpeg.MergeProgressListener
import app.ffmpeg.ProgressDispatcher
import app.picker.MediaEntity
import app.picker.MediaUris
import com.mimevan.videomerger.convert.ConvertActivity
import com.mimevan.videomerger.convert.ConvertManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** What a device does around the app in the tests: waiting, services, the started screens. */
object Device {
    val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ConvertManager.WorkerService>? = null
    private var startId = 1

    /**
     * Polls every 30 ms, idling the main looper and delivering service intents each round. A null
     * result keeps waiting; after seconds (60 by default), it throws AssertionError.
     */
    fun <T> waitFor(seconds: Int = 60, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            value()?.let { return it }
            Thread.sleep(30)
        }
        throw AssertionError("timed out")
    }

    /** Delivers the intents sent to the conversion service, as the system does. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // One service instance is created on the first intent and reused for later ones, as a
            // running service is.
            val controller = service ?: Robolectric.buildService(ConvertManager.WorkerService::class.java, intent).create()
                .also { service = it }
            // Each delivery gets a new, increasing start id.
            controller.withIntent(intent).startCommand(0, startId++)
        }
    }

    /** The library's clips, as the media store lists them. */
    fun clips(): List<MediaEntity> = app.contentResolver.query(
        MediaUris.videoUri, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA), null, null, null
    )!!.use {
        // Reads rows until the cursor ends, with the path from the DATA column.
        generateSequence { if (it.moveToNext()) it.getLong(0) to File(it.getString(1)) else null }.map { (id, file) ->
            MediaEntity(ContentUris.withAppendedId(MediaUris.videoUri, id), file.nameWithoutExtension, file.length())
                .apply { path = file.path }
        }.toList()
    }

    fun <A : Activity> start(type: Class<A>, intent: Intent = Intent(app, type)): A =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /** Starts an editor and waits, as a user does, until its loading dialog has gone. */
    fun <A : Activity> editor(type: Class<A>, intent: Intent): A = start(type, intent).also { editor ->
        waitFor<Boolean> { true.takeIf { ShadowDialog.getShownDialogs().none { it.isShowing && generateSequence(it.context) { c -> (c as? ContextWrapper)?.baseContext }.any { c -> c === editor } } } }
    }

    /** Builds the activity [from] last started, as the system would. */
    fun <A : Activity> next(from: Activity, type: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        // Fails if the last started screen is not the expected type.
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Starts [intent] (CLEAR_TOP) over [screen], as the system does: a singleTop screen is brought
     * to the front with the intent, any other is finished and made again.
     */
    fun <A : Activity> clearTop(screen: ActivityController<A>, intent: Intent): ActivityController<A> {
        // Reads the launch mode that the manifest declares for the target screen.
        if (app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            return screen.newIntent(intent).restart().resume()
        }
        screen.pause().stop().destroy()
        // Any other launch mode destroys the old instance and builds a new one with the intent.
        return Robolectric.buildActivity(screen.get().javaClass, intent).setup()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Save in an editor: confirms the resolution dialog and opens the conversion screen it starts. */
    fun convert(editor: Activity): ConvertActivity {
        click(editor, R.id.save)
        // Takes the latest showing dialog that has a confirm button, the resolution dialog.
        val dialog = waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.confirm) != null } }
        dialog.findViewById<View>(R.id.confirm).performClick()
        return next(editor, ConvertActivity::class.java)
    }

    /** Save in an editor, with the conversion run to its end. */
    fun save(editor: Activity): MediaEntity? {
        convert(editor)
        var result: MediaEntity? = null
        var finished = false
        ProgressDispatcher.addProgressListener(object : MergeProgressListener {
            override fun onProgressUpdate(progress: Float) {}
            override fun onProgressFinished(isCanceled: Boolean, mediaItem: MediaEntity?) {
                // Null when the finish reports no media item.
                result = mediaItem
                finished = true
            }
        })
        // Allows up to 120 s for the conversion to finish.
        waitFor(120) { finished.takeIf { it } }
        return result
    }
}
