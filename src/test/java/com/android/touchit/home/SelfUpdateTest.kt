/*
 * Checks the self-update that MainActivity runs when it starts. If the server's version is newer
 * than the installed one, it downloads the update into app-private storage and starts the
 * installer only when the file's signature matches this app's; otherwise it toasts that no update
 * is available. start fakes both sides in Robolectric's package manager and then builds the
 * activity.
 */
package com.android.touchit.home

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** MainActivity's start compares versions and installs only an update signed like this app. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val update = File(app.filesDir, "TOUCHE/Update.apk") // where no other app may write

    @Before
    fun setUp() {
        Store.signIn()
        prepareDownloadHost()
    }

    /** This app installed at versionName and signed "a1"; the update file, when parsed, signed by updateSigner. */
    private fun start(versionName: String, updateSigner: String?) {
        val packageManager = shadowOf(app.packageManager)
        // Changing the internal package info sets the version and signature the activity reads for
        // itself.
        packageManager.getInternalMutablePackageInfo(app.packageName).apply {
            this.versionName = versionName
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("a1"))
        }
        // A null signer registers no archive info; that case is used only where no download is
        // expected.
        if (updateSigner != null) packageManager.setPackageArchiveInfo(update.absolutePath, PackageInfo().apply {
            packageName = app.packageName
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(updateSigner))
        })
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun aNewerServerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        start("1.0", "a1")
        // The completion toast marks the end of the download.
        Store.idleUntil { ShadowToast.getTextOfLatestToast() == "Download Completed" }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content://com.android.touchit.fileprovider/touche/Update.apk", install.data.toString())
        // The saved file holds exactly the bytes the test server serves.
        assertArrayEquals(File(System.getProperty("standin.data"), "SampleCo_App_Store_v2.apk").readBytes(), update.readBytes())
    }

    @Test
    fun noUpdateWhenTheServerIsNotNewerOrTheFileIsSignedOtherwise() {
        // Installed at 1.1, nothing newer is offered, so nothing is downloaded.
        start("1.1", null)
        Store.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No SampleCo AppStore Update Currently Available", ShadowToast.getTextOfLatestToast())
        assertFalse(update.exists())

        // A signer other than a1 still downloads, but the file is removed and no install starts.
        start("1.0", "b2")
        Store.idleUntil { ShadowToast.getTextOfLatestToast() == "Download Completed" }
        assertFalse(update.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
