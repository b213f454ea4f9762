/*
 * Checks how the store chooses between Open, Update and Download for an app. Without an Installed
 * record it compares the installed package's version with the server's; once records exist, the
 * newest one decides instead. Packages go into Robolectric's package manager with a launcher
 * activity so that Open can start them. Records are saved through the Installed table, which
 * recorded reads back.
 */
package com.android.touchit.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.GridView
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.db.Installed
import com.android.touchit.testsupport.Store
import com.orm.query.Condition
import com.orm.query.Select
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The install records kept for appId, oldest first. */
internal fun recorded(appId: String) = Select.from(Installed::class.java)
        .where(Condition.prop("appid").eq(appId)).list().map { it.installed }

@RunWith(RobolectricTestRunner::class)
class InstalledStateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        Store.signIn()
    }

    /** Installs appId at versionName, with a launcher activity. */
    private fun install(appId: String, version: String): ComponentName {
        val pm = shadowOf(app.packageManager)
        // Only the package name and version are set; that is all the label logic is expected to
        // read.
        pm.installPackage(PackageInfo().apply {
            packageName = appId
            versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = appId }
        })
        val main = ComponentName(appId, "$appId.Main")
        // The launcher filter lets a launch intent resolve to this activity, which is what Open
        // starts.
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return main
    }

    private fun button(details: AppDetailsActivity) = details.findViewById<TextView>(R.id.download_btn)

    /** The Top Downloads grid (app25 first) shows Open, Update or Download App; Open launches. */
    @Test
    fun gridShowsInstalledState() {
        // Grid order is app25, app24, app23, app22, app21; app25 at 1.0 shows Open, app24 at 0.9
        // Update, app23 is absent so Download, app22's newer record gives Open at 0.9, and app21's
        // older record gives Update despite 1.0.
        val game3 = install("com.test.app25", "1.0")
        install("com.test.app24", "0.9")
        install("com.test.app22", "0.9")
        Installed("com.test.app22", "2024-01-01").save() // the newest record counts
        Installed("com.test.app22", "2024-02-22").save()
        install("com.test.app21", "1.0")
        Installed("com.test.app21", "2024-01-01").save()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = { main.topDownloadsFragment.view!!.findViewById<GridView>(R.id.grid_view) }
        Store.idleUntil { grid().adapter != null }
        // getView with a null convertView builds each cell afresh, so labels are read without
        // waiting for layout.
        val label = { i: Int -> grid().adapter.getView(i, null, grid()).findViewById<TextView>(R.id.download_app) }
        assertEquals(listOf("Open App", "Update App", "Download App", "Open App", "Update App"),
                (0..4).map { label(it).text.toString() })
        label(0).performClick()
        assertEquals(game3, shadowOf(main).nextStartedActivity.component)
        // The Download click starts the service only with storage granted and a fresh FileProvider
        // cache.
        prepareDownloadHost()
        label(2).performClick()
        assertEquals("https://api.sampleco.example/apps/com.test.app23/com.test.app23.apk",
                shadowOf(app).nextStartedService.getStringExtra("communication_app_link"))
    }

    /** The details button follows the version when no install is recorded, else the record. */
    @Test
    fun detailsButtonFollowsVersionOrRecord() {
        val tool1 = install("com.test.app01", "1.0")
        val open = Store.openDetails("com.test.app01")
        assertEquals("Open App", button(open).text)
        button(open).performClick()
        assertEquals(tool1, shadowOf(app).nextStartedActivity.component)

        install("com.test.app02", "0.9")
        assertEquals("Update App", button(Store.openDetails("com.test.app02")).text)

        install("com.test.app03", "0.9")
        Installed("com.test.app03", "2024-01-01").save()
        // The later record matches the server's, so Open shows despite the 0.9 version.
        Installed("com.test.app03", "2024-02-03").save()
        assertEquals("Open App", button(Store.openDetails("com.test.app03")).text)
    }

    /** Download and Update record the install at the server's updatedAt once the APK is in; it then shows Open App. */
    @Test
    fun detailsButtonsRecordTheInstall() {
        prepareDownloadHost()
        install("com.test.app02", "0.9")
        install("com.test.app03", "0.9")
        Installed("com.test.app03", "2024-01-01").save()
        for ((appId, shown) in listOf("com.test.app01" to "Download App", "com.test.app02" to "Update App", "com.test.app03" to "Update App")) {
            val details = Store.openDetails(appId)
            assertEquals(shown, button(details).text)
            button(details).performClick()
            Robolectric.buildService(DownloadApkService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // The expected date is the server's updatedAt, whose last digit matches the app id's
            // last digit.
            Store.idleUntil { recorded(appId) == listOf("2024-02-0" + appId.last()) }
            // Once the record exists, the button follows the record rather than the version.
            install(appId, "0.9") // as the installer would
            assertEquals("Open App", button(Store.openDetails(appId)).text)
        }
    }
}
