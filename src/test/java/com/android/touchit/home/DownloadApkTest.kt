/*
 * Exercises the path from the details screen's download button through DownloadApkService to the
 * installer. The button starts the service only once write storage is granted; the service reports
 * progress that the details screen shows, saves the APK under external storage, records the
 * install and starts an install intent for a content URI. Robolectric only records started
 * services, so each test builds and starts the service itself from the intent the button left.
 * setUp signs in, prepares storage and empties the static downloadQueue.
 */
package com.android.touchit.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.AsyncTask
import android.os.Environment
import android.support.v4.content.FileProvider
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Host setup for the download tests: storage permissions granted, and FileProvider's static cache
 * of roots dropped, as each test gets its own external storage directory.
 */
internal fun prepareDownloadHost() {
    shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // The field is static, so get(null) reads it; clearing it makes FileProvider build its roots
    // again from this test's storage directory.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
}

/** The details' download button, DownloadApkService, its broadcasts, queue and cancel. */
@RunWith(RobolectricTestRunner::class)
class DownloadApkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Store.signIn()
        prepareDownloadHost()
        // downloadQueue is static, so entries left by an earlier test would otherwise run after
        // this test's download.
        DownloadApkService.downloadQueue.clear()
    }

    /** AppDetailsActivity for appId once its details arrived, and every text its status shows. */
    private fun details(appId: String): Pair<AppDetailsActivity, List<String>> {
        val details = Store.openDetails(appId)
        assertEquals("Download App", details.findViewById<TextView>(R.id.download_btn).text)
        val shown = mutableListOf<String>()
        // Collects every status text in order, so tests compare the whole sequence, not just the
        // final text.
        details.findViewById<TextView>(R.id.download_status).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
        return details to shown
    }

    /** The service the button started, if it did, for the test to run as the host would. */
    private fun clickDownload(details: AppDetailsActivity): Intent? {
        details.findViewById<TextView>(R.id.download_btn).performClick()
        // nextStartedService removes the recorded intent it returns, so it is null when the click
        // started nothing new.
        return shadowOf(app).nextStartedService
    }

    /** Waits without running the main looper, so the download cannot finish meanwhile. */
    private fun awaitDownloadStarted(service: DownloadApkService) {
        // Polls every 5 ms on the test thread for up to 15 s; check throws IllegalStateException
        // on timeout.
        val end = System.currentTimeMillis() + 15000
        while (!service.isDownloading || service.asyncTask == null) { check(System.currentTimeMillis() < end); Thread.sleep(5) }
    }

    private fun apk(name: String) = File(Environment.getExternalStorageDirectory(), "download/$name.apk")
    /**
     * The bytes the test server serves for appId, read from the data directory named by a system
     * property.
     */
    private fun served(appId: String) = File(System.getProperty("standin.data"), "apps/$appId/$appId.apk").readBytes()

    @Test
    fun detailsDownloadShowsProgressAndHandsTheApkToTheInstaller() {
        val (details, shown) = details("com.test.app01")
        // With write storage denied, the click requests the permission instead of starting the
        // service.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertNull(clickDownload(details))
        val asked = shadowOf(details).lastRequestedPermission
        // a dismissed request or a denial starts nothing, and asks again only while Android shows the dialog
        for (results in listOf(intArrayOf(), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
            details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        // The same request object shows that neither of the two results above led to a new
        // request.
        assertSame(asked, shadowOf(details).lastRequestedPermission)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val started = shadowOf(app).nextStartedService
        assertEquals("https://api.store-host.example/apps/com.test.app01/com.test.app01.apk", started.getStringExtra("communication_app_link"))
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        Robolectric.buildService(DownloadApkService::class.java, started).create().startCommand(0, 1)
        Store.idleUntil { shown.lastOrNull() == "Downloaded" }
        // Exactly three texts in order: 0%, 100%, then the done text.
        assertEquals(listOf("Downloading 0%", "Downloading 100%", "Downloaded"), shown)
        assertEquals(listOf("2024-02-01"), recorded("com.test.app01"))
        assertArrayEquals(served("com.test.app01"), apk("Tool 01").readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The space in the saved file name is percent-encoded in the provider URI.
        assertEquals("content://com.android.touchit.fileprovider/download/Tool%2001.apk", install.data.toString())
        // The installer gets read access to the content URI through this flag.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aDownloadStartedMeanwhileIsQueuedAndRunsNext() {
        val (details2, shown2) = details("com.test.app02")
        val (details3, shown3) = details("com.test.app03")
        val first = clickDownload(details2)!!
        val second = clickDownload(details3)!!
        val service = Robolectric.buildService(DownloadApkService::class.java, first).create().startCommand(0, 1).get()
        awaitDownloadStarted(service)
        // While the first download runs, this second start is expected only to queue its app.
        service.onStartCommand(second, 0, 2) // straight in: the controller would run the main looper first
        assertEquals(listOf("com.test.app03"), DownloadApkService.downloadQueue.map { it.appId })
        val installs = mutableListOf<String>()
        // Drains every started activity on each pass, since both installs may be recorded between
        // two checks.
        Store.idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.forEach { installs += it.data.toString() }; installs.size == 2 }
        // Compared as a set, so the order of the two installs is not fixed.
        assertEquals(setOf("Tool%2002.apk", "Tool%2003.apk"), installs.map { it.substringAfterLast('/') }.toSet())
        assertArrayEquals(served("com.test.app03"), apk("Tool 03").readBytes())
        assertTrue(DownloadApkService.downloadQueue.isEmpty() && !service.isDownloading)
        // each screen shows its own app's download only
        for (shown in listOf(shown2, shown3)) assertEquals(listOf("Downloading 0%", "Downloading 100%", "Downloaded"), shown)
    }

    @Test
    fun aFailedOrCancelledDownloadShowsTheButtonAgainAndInstallsNothing() {
        // The app04 download fails for lack of an APK; the app03 download is cancelled from the
        // screen.
        for ((appId, cancel) in listOf("com.test.app04" to false, "com.test.app03" to true)) { // no APK for app04
            val (details, shown) = details(appId)
            val started = clickDownload(details)!!
            val controller = Robolectric.buildService(DownloadApkService::class.java, started).create().startCommand(0, 1)
            awaitDownloadStarted(controller.get())
            if (cancel) {
                details.findViewById<TextView>(R.id.cancel_download).performClick()
                // The cancel button stops the service; destroy then runs its teardown, as the host
                // would after a stop.
                assertEquals(started.component, shadowOf(app).nextStoppedService.component)
                controller.destroy()
            }
            // Waits for the task to end, so the next round's service cannot overlap this one.
            Store.idleUntil { controller.get().asyncTask.status == AsyncTask.Status.FINISHED && !controller.get().isDownloading }
            Store.idleUntil { details.findViewById<View>(R.id.download_btn).visibility == View.VISIBLE }
            // The first status still appeared, which shows the download had begun before it failed
            // or was cancelled.
            assertEquals("Downloading 0%", shown.first())
            assertEquals(View.GONE, details.findViewById<View>(R.id.download_status).visibility)
            assertEquals(View.GONE, details.findViewById<View>(R.id.cancel_download).visibility)
            assertNull(shadowOf(app).nextStartedActivity)
            // No install record is written for a failed or cancelled download.
            assertEquals(emptyList<String>(), recorded(appId))
        }
    }
}
