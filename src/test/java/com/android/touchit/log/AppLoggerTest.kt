/*
 * Checks that AppLogger, once the application has started, writes each line both to logcat,
 * captured by ShadowLog, and to app.log in the files folder. It also checks that log() splits long
 * or multi-line text into separate entries.
 */
package com.android.touchit.log

import android.util.Log
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.util.ContextInitializer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.slf4j.LoggerFactory
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app's logs as a fresh process does: this JVM's earlier tests planted trees and bound
     *  logback to their own (deleted) files folders. */
    @Before
    fun freshProcess() {
        Timber.uprootAll()
        (LoggerFactory.getILoggerFactory() as LoggerContext).apply { reset(); ContextInitializer(this).autoConfig() }
        app.onCreate()
        // This clears whatever onCreate itself logged, so each test sees only its own lines.
        ShadowLog.clear()
    }

    private fun logcat(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun appStartSendsEveryLineToLogcatAndFile() {
        AppLogger.d("AppLoggerTest", "fetched %d apps", 3)
        AppLogger.i("AppLoggerTest", "info line")
        AppLogger.e("AppLoggerTest", "error line")
        assertEquals(listOf(Log.DEBUG to "fetched 3 apps", Log.INFO to "info line", Log.ERROR to "error line"), logcat("AppLoggerTest"))
        // Each file line has two space-separated fields before the level, and the two
        // substringAfter calls strip them, leaving for example "INFO  AppLoggerTest: info line".
        // Filtering on the tag skips lines the app logged itself.
        val file = File(app.filesDir, "app.log").readLines().filter { "AppLoggerTest" in it }.map { it.substringAfter(' ').substringAfter(' ') }
        assertEquals(listOf("DEBUG AppLoggerTest: fetched 3 apps", "INFO  AppLoggerTest: info line", "ERROR AppLoggerTest: error line"), file)
    }

    @Test
    fun logSplitsOnNewlinesAndEvery4000Characters() {
        // The expected pieces come from this input. a and b are one character each, with the empty
        // line between them dropped. The 9000 x's are cut into 4000 + 4000 + 1000. The 4000 y's
        // stay whole because a piece may hold exactly 4000. The final newline and the empty second
        // call add nothing.
        AppLogger.log("split", "a\n\nb\n" + "x".repeat(9000) + "\n" + "y".repeat(4000) + "\n")
        AppLogger.log("split", "")
        // pieces as first character + length; the empty line reaches d() as "", which Timber drops
        assertEquals(listOf("a1", "b1", "x4000", "x4000", "x1000", "y4000"),
                logcat("split").map { it.second.take(1) + it.second.length })
    }
}
