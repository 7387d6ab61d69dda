/*
 * Drives the app under Robolectric from the splash screen, one screen at a time, on a 960x540
 * landscape display. Each screen runs the main looper until it starts another activity or the
 * turns run out, then prints its shown texts and any toast, and writes a PNG of the window under
 * target. A screen that started nothing takes the next entry of the ";"-separated steps property:
 * "restart" opens the splash again, "id=text" sets that view's text, and a bare id clicks it. The
 * run ends when the steps are used up or after 100 screens.
 */
package com.example.unitv

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.os.Looper
import android.view.*
import android.widget.TextView
import com.example.unitv.activities.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast

/** The app's host, for the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val steps = System.getProperty("steps", "").split(";").filter { it.isNotBlank() }.iterator()
        var intent: Intent? = Intent(app, SplashActivity::class.java)
        lateinit var activity: Activity
        for (screen in 1..100) {
            // Only a started intent builds a new activity; after a step the same activity is shown
            // again.
            if (intent != null) activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = null
            for (turn in 1..70) { // up to 7 s of app time, real time for threads
                Thread.sleep(40)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // continue keeps idling while nothing is started; a started intent, consumed here,
                // ends the turns and becomes the next screen.
                intent = shadowOf(activity).nextStartedActivity ?: continue
                break
            }
            val root = activity.window.decorView
            val name = activity.javaClass.simpleName
            println("== $name")
            texts(root)
            if (ShadowToast.shownToastCount() > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}").also { ShadowToast.reset() }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen-$screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (intent != null) continue
            val step = if (steps.hasNext()) steps.next().also { println("> $it") } else return
            if (step == "restart") intent = Intent(app, SplashActivity::class.java)
            else activity.findViewById<View>(app.resources.getIdentifier(step.substringBefore("="), "id", app.packageName)).let {
                if ("=" in step) (it as TextView).text = step.substringAfter("=") else it?.performClick()
            }
        }
    }

    private fun texts(view: View) {
        if (view is TextView && view.isShown) println("  ${view.text.ifEmpty { view.hint }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
