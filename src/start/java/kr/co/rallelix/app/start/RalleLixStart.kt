package kr.co.rallelix.app.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kr.co.rallelix.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, with Robolectric as the device: the manifest's application,
 * the LAUNCHER intent, and whatever activity that hands on to. Prints the texts of the screen
 * once it settles and saves a picture of it to target/rallelix-start.png.
 * Run with `mvn -q test -Dtest=RalleLixStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RalleLixStart {
    @Test
    fun start() {
        AndroidHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no LAUNCHER activity" }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // MainActivity hands a device with no connection on to onboarding and finishes.
        AndroidHost.settle { activity.isFinishing || shadowOf(app).peekNextStartedActivity() != null }
        shadowOf(app).nextStartedActivity?.let { next: Intent ->
            val target = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(target, next).setup().get()
        }
        // The screen has settled once its texts stay the same for a second: the calls it makes to
        // MVP2 on opening have answered.
        val root = activity.window.decorView
        var last = emptyList<String>()
        var sameSince = System.nanoTime()
        AndroidHost.settle {
            val now = visibleTexts(root)
            if (now != last) { last = now; sameSince = System.nanoTime() }
            System.nanoTime() - sameSince > 1_000_000_000L
        }

        println("=== ${activity.javaClass.simpleName} ===")
        visibleTexts(root).forEach { println(it) }
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File(System.getProperty("user.dir"), "target/rallelix-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.path}")
    }

    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
