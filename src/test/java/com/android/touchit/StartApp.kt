/*
 * Drives the app from its launcher intent. Each activity that finishes during setup is replaced by
 * the one it started, until an activity stays open. The test then idles for three seconds so
 * server replies and image loads can settle. It draws the window's decor view into a bitmap saved
 * as PNG, and prints every shown TextView's text, or its hint when the text is blank.
 */
package com.android.touchit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.touchit.testsupport.Store
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StoreServer
import java.io.File

/**
 * Starts the app as a launcher would, against the stand-in with the sample data in stubs/data:
 * follows the screens the launcher activity hands on to, writes target/screenshots/start.png and
 * prints the visible text. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The server is started before any activity, so the first screen's calls can reach it.
        StoreServer.ensureStarted(System.getProperty("stubs.data"))
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // A finishing activity hands on to the next intent it started, e.g. SplashActivity to
            // LoginActivity or MainActivity. When the activity is not finishing or started
            // nothing, the loop stops with that activity as the result.
            intent = (if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null) ?: break
        }
        val started = System.currentTimeMillis()
        // The condition turns true only once 3000 ms have passed since started.
        Store.idleUntil { System.currentTimeMillis() - started > 3000 }
        val decor = activity.window.decorView
        // The decor view must have been laid out by setup(). A zero width or height would make
        // createBitmap throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}, screenshot: ${out.absolutePath}")
        printText(decor)
    }

    private fun printText(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown) return
        if (view is TextView) (view.text.takeIf { it.isNotBlank() } ?: view.hint)?.let { println(it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
