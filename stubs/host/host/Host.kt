// Host stand-in (Robolectric side): the host's part of starting the app as Android does, with the
// media library that a device has and the providers that the app's manifest declares, and a
// screenshot of a window.
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ContentProvider
import android.content.pm.PackageManager
import com.mimevan.videomerger.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

object Host {
    /** The videos of the library: the folder named by -Dvideos, else clips made in target/clips. */
    fun videoFolder(): File = System.getProperty("videos")?.let(::File)
        ?: MediaLibrary.makeClips(File("target/clips"))

    /**
     * Shared storage at one path for the whole run, as on a device, where the app keeps the folders
     * it found in statics; each test starts with it emptied of files.
     */
    private val storage = File("target/device-storage").absoluteFile

    /** Installs the device's storage and the providers; the application (MyApp, from the manifest) already runs. */
    fun installDevice(folder: File = videoFolder()): MediaLibrary {
        storage.walkBottomUp().filter { it.isFile }.forEach { it.delete() }
        // The public folders (Movies, Download) sit in it, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(storage.apply { mkdirs() }.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        // The providers that the app's manifest declares start with its process, as on a device.
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        return MediaLibrary.install(folder)
    }

    /** Starts the activity that the manifest's launcher intent names, as the launcher does. */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<MainActivity>
        return Robolectric.buildActivity(type, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().also {
            ShadowLooper.idleMainLooper()
        }
    }

    /** Writes what [activity]'s window shows to [file] as a PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
