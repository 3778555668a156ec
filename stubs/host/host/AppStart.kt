// The README's start command: starts the app under Robolectric as Android does (MyApp and the
// launcher's MainActivity), over the media library, and writes target/screen.png.
package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        Host.installDevice()
        val activity = Host.launch().get()
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        val png = Host.screenshot(activity, File("target/screen.png"))
        println("Started ${activity.javaClass.name}; screen written to ${png.absolutePath}")
    }
}
