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
        pm.installPackage(PackageInfo().apply {
            packageName = appId
            versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = appId }
        })
        val main = ComponentName(appId, "$appId.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return main
    }

    private fun button(details: AppDetailsActivity) = details.findViewById<TextView>(R.id.download_btn)

    private fun recorded(appId: String) = Select.from(Installed::class.java)
            .where(Condition.prop("appid").eq(appId)).list().map { it.installed }

    /** J12: the Top Downloads grid (app25 first) shows Open, Update or Download App; Open launches. */
    @Test
    fun gridShowsInstalledState() {
        val game3 = install("com.test.app25", "1.0")
        install("com.test.app24", "0.9")
        install("com.test.app22", "0.9")
        Installed("com.test.app22", "2024-02-22").save()
        install("com.test.app21", "1.0")
        Installed("com.test.app21", "2024-01-01").save()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = { main.topDownloadsFragment.view!!.findViewById<GridView>(R.id.grid_view) }
        Store.idleUntil { grid().adapter != null }
        val label = { i: Int -> grid().adapter.getView(i, null, grid()).findViewById<TextView>(R.id.download_app) }
        assertEquals(listOf("Open App", "Update App", "Download App", "Open App", "Update App"),
                (0..4).map { label(it).text.toString() })
        label(0).performClick()
        assertEquals(game3, shadowOf(main).nextStartedActivity.component)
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
        Installed("com.test.app03", "2024-02-03").save()
        assertEquals("Open App", button(Store.openDetails("com.test.app03")).text)
    }

    /** Download and Update record the install at the server's updatedAt; it then shows Open App. */
    @Test
    fun detailsButtonsRecordTheInstall() {
        val absent = Store.openDetails("com.test.app04")
        assertEquals("Download App", button(absent).text)
        button(absent).performClick()
        assertEquals(listOf("2024-02-04"), recorded("com.test.app04"))

        install("com.test.app05", "0.9")
        val update = Store.openDetails("com.test.app05")
        button(update).performClick()
        assertEquals(listOf("2024-02-05"), recorded("com.test.app05"))
        assertEquals("Open App", button(Store.openDetails("com.test.app05")).text)

        install("com.test.app06", "0.9")
        Installed("com.test.app06", "2024-01-01").save()
        val outdated = Store.openDetails("com.test.app06")
        assertEquals("Update App", button(outdated).text)
        button(outdated).performClick()
        assertEquals(listOf("2024-02-06"), recorded("com.test.app06"))
        assertEquals("Open App", button(Store.openDetails("com.test.app06")).text)
    }
}
