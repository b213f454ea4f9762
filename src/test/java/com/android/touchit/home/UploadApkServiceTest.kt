/*
 * Runs UploadApkService's start command directly and polls the server's data folder until the
 * upload matches the source APK byte for byte.
 */
package com.android.touchit.home

import android.content.Intent
import com.android.touchit.testsupport.Store
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** UploadApkService posts the APK with its app id; the stand-in keeps it as uploads/(appid).apk. */
@RunWith(RobolectricTestRunner::class)
class UploadApkServiceTest {
    @Test
    fun theStartedServicePostsTheApkAndTheServerStoresIt() {
        Store.start()
        val data = System.getProperty("standin.data")
        val apk = File(data, "apps/com.test.app01/com.test.app01.apk")
        // The nanoTime suffix gives each run a new app id, so a file left by an earlier run cannot
        // end the wait.
        val appId = "com.test.upload${System.nanoTime()}"
        val stored = File(data, "uploads/$appId.apk")
        val intent = Intent(RuntimeEnvironment.getApplication(), UploadApkService::class.java)
                .putExtra(Constants.COM_APP_ID, appId).putExtra(Constants.COM_APK_FILE_PATH, apk.path)
        try {
            // The upload is not assumed done when startCommand returns; the check polls through
            // Store.idleUntil until the bytes match or the timeout throws.
            Robolectric.buildService(UploadApkService::class.java, intent).create().startCommand(0, 1)
            Store.idleUntil { stored.exists() && stored.readBytes().contentEquals(apk.readBytes()) }
        } finally {
            // The uploaded copy is deleted even when the wait times out.
            stored.delete()
        }
    }
}
