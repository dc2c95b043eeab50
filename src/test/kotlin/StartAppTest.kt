/*
 * Finds the launcher activity through the package manager's launch intent, builds it with
 * Robolectric's setup(), which runs create, start, resume and visible, lets pending work run, and
 * then draws its decor view into an ARGB_8888 bitmap. The PNG is written to target/start under the
 * activity's simple name, and the only check is that the file exceeds 1000 bytes.
 */
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import testsupport.advance
import testsupport.startBackend
import java.io.File

/**
 * The start command (README): starts the launcher activity of AndroidManifest.xml, with the
 * manifest's Application class, against the backend stand-in, and writes a PNG of its screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsLauncherActivity() {
        startBackend()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        advance()
        val view = activity.window.decorView
        // createBitmap throws IllegalArgumentException on a zero width or height, so setup() and
        // advance() must already have laid out the decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start/${activityClass.simpleName}.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen of ${activityClass.name} -> ${out.absolutePath}")
        assertTrue(out.length() > 1000)
    }
}
