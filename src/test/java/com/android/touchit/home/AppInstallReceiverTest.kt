/*
 * Checks how the manifest wires AppInstallReceiver for ACTION_PACKAGE_ADDED. The package manager
 * must resolve exactly that receiver for a package: URI, and its onReceive must log the intent's
 * data string under the tag Package---. Each receiver is built through its public no-argument
 * constructor, as the system does for manifest receivers.
 */
package com.android.touchit.home

import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The manifest's AppInstallReceiver logs a package-added broadcast. */
@RunWith(RobolectricTestRunner::class)
class AppInstallReceiverTest {
    @Test
    fun anAddedPackageIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        val added = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.app01"))
        // Resolved through the manifest and delivered as the system would: the host's own broadcast
        // registration of manifest receivers drops the filter's "package" scheme, so it never matches.
        val receivers = app.packageManager.queryBroadcastReceivers(added, 0).map { it.activityInfo.name }
        assertEquals(listOf(AppInstallReceiver::class.java.name), receivers)
        receivers.forEach { (Class.forName(it).newInstance() as BroadcastReceiver).onReceive(app, added) }
        // ShadowLog keeps the receiver's Log calls, so its message is read back by tag.
        assertEquals(listOf("package:com.test.app01"), ShadowLog.getLogsForTag("Package---").map { it.msg })
    }
}
