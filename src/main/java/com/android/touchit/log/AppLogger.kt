/*
 * Sends the app's log calls through Timber. setupLogs plants two trees: a DebugTree for logcat and
 * a file tree that passes messages on to an SLF4J logger. The tag, message and throwable methods
 * forward straight to Timber. log splits long text into chunks before handing each one to d. Call
 * setupLogs early, because messages logged before any tree is planted reach no output.
 */
package com.android.touchit.log

import android.content.Context
import android.util.Log
import org.slf4j.LoggerFactory
import timber.log.Timber

/**
 * Custom logger to direct log messages to different trees.
 */
object AppLogger {
    /**
     * The largest number of characters that log passes to d in one call.
     */
    private val MAX_LOG_LENGTH = 4000
    /**
     * Every method checks this flag, so setting it to false turns all of them into no-ops,
     * including setupLogs.
     */
    private val ENABLED = true


    /**
     * Each call plants both trees again, so calling it twice writes every message twice.
     */
    fun setupLogs(appContext: Context) {
        if (ENABLED) {
            val debugTree = Timber.DebugTree()
            Timber.plant(debugTree)
            // Set up logging to file
            Timber.plant(FileLoggingTree())
        }
    }

    fun i(tag: String, msg: String) {
        if (ENABLED)
            Timber.tag(tag).i(msg)

    }

    fun i(tag: String, msg: String, vararg args: Any) {
        if (ENABLED)
            Timber.tag(tag).i(msg, *args)
    }

    fun i(msg: String) {

        if (ENABLED)
            Timber.i(msg)
    }

    fun d(tag: String, msg: String) {
        if (ENABLED)
            Timber.tag(tag).d(msg)

    }

    fun d(tag: String, msg: String, vararg args: Any) {
        if (ENABLED)
            Timber.tag(tag).d(msg, *args)
    }

    fun e(tag: String, msg: String) {
        if (ENABLED)
            Timber.tag(tag).e(msg)

    }

    fun e(throwable: Throwable) {
        if (ENABLED)
            Timber.e(throwable)

    }

    fun e(tag: String, message: String, vararg args: Any) {
        if (ENABLED)
            Timber.tag(tag).e(message, *args)
    }

    /**
     * Splits on newlines first, then cuts each line into pieces of at most MAX_LOG_LENGTH. For
     * 9000 characters with no newline it logs 0–4000, 4000–8000 and 8000–9000. Then i++ steps past
     * the end or past the newline. "a\n\nb" gives "a", "" and "b".
     */
    fun log(tag: String, message: String) {
        if (ENABLED) {
            var i = 0
            val length = message.length
            while (i < length) {
                var newline = message.indexOf('\n', i)
                newline = if (newline != -1) newline else length
                do {
                    val end = Math.min(newline, i + MAX_LOG_LENGTH)
                    val part = message.substring(i, end)
                    d(tag, part)
                    i = end
                } while (i < newline)
                i++
            }
        }
    }

    private class FileLoggingTree : Timber.DebugTree() {

        private val logger = LoggerFactory.getLogger(AppLogger::class.java)


        /**
         * The tag is put in through a string template, so a null tag shows up as "null: ".
         * Priorities other than DEBUG through ERROR, such as ASSERT, match no branch and are not
         * written.
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose messages are not written to the file
            if (priority == Log.VERBOSE) {
                return
            }
            val logLine = "$tag: $message"
            when (priority) {
                Log.DEBUG -> logger.debug(logLine)
                Log.INFO -> logger.info(logLine)
                Log.WARN -> logger.warn(logLine)
                Log.ERROR -> logger.error(logLine)
            }
        }
    }

}
