/*
 * Starts activities in Robolectric and is the entry point that the other tests share. launch()
 * passes the launcher intent to start(), then passes the intent that the first activity started
 * back to start(), so it answers the second screen.
 */
package com.draberio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in Robolectric, its host, as Android does it: the manifest's application class,
 * then the MAIN/LAUNCHER activity, whose started intent is followed. Prints the screen that shows
 * and writes a PNG of it to target/start.png. Not named like a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val screen = launch()
        println("Screen shown: ${screen.javaClass.simpleName}")
        val view = screen.window.decorView
        // The qualifiers give a 360×640 dp screen at xhdpi, 2 px per dp; the bitmap takes the
        // decor view's laid-out pixel size, and native graphics mode makes draw() paint real
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its target folder must already exist;
        // PNG is lossless, so the quality 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
    }

    companion object {
        /**
         * The intent must name an explicit component or the !! throws; setup() creates, starts and
         * resumes the activity and makes it visible.
         */
        fun start(intent: Intent): Activity {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        /** Starts the launcher activity and the screen that it opens; answers that screen. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            // This is the first intent the launcher activity started; if it started none, this is
            // null and start() throws.
            return start(shadowOf(splash).nextStartedActivity)
        }
    }
}
