/*
 * Checks the five MainActivity tabs against the sample data. Each tab shows its first page, and
 * Load more appends the next page until the server's count is reached. A refused call shows the
 * server's message without losing loaded titles: as a dialog on Home and as a toast on Top Rated.
 * more() clicks a fragment's Load more and waits until its grid reaches the expected size.
 */
package com.android.touchit.home

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.home.Browse.grid
import com.android.touchit.home.Browse.loadMore
import com.android.touchit.home.Browse.titles
import com.android.touchit.home.Browse.tools
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseTabsTest {
    private val games = listOf("Game 1", "Game 2", "Game 3")

    private fun more(f: android.support.v4.app.Fragment, size: Int) {
        loadMore(f).performClick()
        Store.idleUntil { titles(f).size == size }
    }

    /** The first page arrives before the tabs' grids exist and is shown once they do. */
    @Test
    fun everyTabShowsItsGridAndHomeLoadsMore() {
        // The first replies are handled while the grids do not yet exist, so the tabs must show
        // data that arrived before their views.
        val a = Browse.main(repliesFirst = true)
        assertEquals(tools(1..20), titles(a.homeFragment))
        val cell = grid(a.homeFragment).getChildAt(0)
        assertEquals("Tool 01", cell.findViewById<TextView>(R.id.app_title).text)
        assertEquals("Tool 01 summary", cell.findViewById<TextView>(R.id.detail).text)
        assertEquals(0.7f, cell.findViewById<RatingBar>(R.id.ratingBar).rating, 0.05f)
        // the icon comes from the server through GlideApp in place of the placeholder
        val icon = cell.findViewById<ImageView>(R.id.icon)
        // createdFromResId stays touchit_img while the placeholder is shown, so a change means the
        // server icon has arrived.
        Store.idleUntil { shadowOf(icon.drawable).createdFromResId != R.drawable.touchit_img }
        assertEquals(tools(1..20), titles(a.categoriesFragment))
        assertEquals(tools(1..20), titles(a.recentAppsFragment))
        // Top Downloads follows the server's order: Game 3, Game 2, Game 1, then Tool 22.
        assertEquals(games.reversed() + "Tool 22", titles(a.topDownloadsFragment).take(4))
        // Top Rated starts at Tool 07 and steps by seven.
        assertEquals(listOf("Tool 07", "Tool 14", "Tool 21"), titles(a.topRatedAppsFragment).take(3))
        // One Load more takes Home from 20 to 25 titles.
        more(a.homeFragment, 25)
    }

    @Test
    fun pagesMergeAsEachTabDocumentsAndMoreShowsWhileTheCountExceedsWhatIsLoaded() {
        val a = Browse.main()
        // Home, Recent and Categories add the new page at the end; 25 > 20 shows more, 25 > 40 not
        for (f in listOf(a.homeFragment, a.recentAppsFragment)) {
            assertEquals(View.VISIBLE, loadMore(f).visibility)
            more(f, 25)
            // Example: 20 loaded plus a page of 5 gives Tool 01 to Tool 22 followed by the three
            // games, 25 in all, which equals the count, so Load more hides.
            assertEquals(tools(1..22) + games, titles(f))
            assertEquals(View.GONE, loadMore(f).visibility)
        }
        // a page for one tab leaves the other and the Categories tab as they were, on Home
        assertEquals(0, a.findViewById<ViewPager>(R.id.view_pager).currentItem)
        // Categories has 22 in all, so one click takes it from 20 to 22 and Load more hides.
        more(a.categoriesFragment, 22)
        assertEquals(tools(1..22), titles(a.categoriesFragment))
        assertEquals(View.GONE, loadMore(a.categoriesFragment).visibility)
        // the top tabs add the next page at the end, also once their views were made again
        for (f in listOf(a.topDownloadsFragment, a.topRatedAppsFragment)) a.supportFragmentManager.run {
            beginTransaction().detach(f).commitNow()
            beginTransaction().attach(f).commitNow()
        }
        more(a.topDownloadsFragment, 25)
        // The next Top Downloads page ends with Tool 05 down to Tool 01.
        assertEquals(listOf(5, 4, 3, 2, 1).map { "Tool 0$it" }, titles(a.topDownloadsFragment).takeLast(5))
        more(a.topRatedAppsFragment, 25)
        // The last four Top Rated entries continue the step of seven, starting again from Tool 01.
        assertEquals(listOf("Tool 01", "Tool 08", "Tool 15", "Tool 22"), titles(a.topRatedAppsFragment).takeLast(4))
    }

    @Test
    fun refusedCallsShowTheServersMessage() {
        val a = Browse.main()
        // Only the stored token is replaced, so the next calls carry a token the server refuses.
        Browse.unknownToken()
        loadMore(a.homeFragment).performClick()
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Home shows the refusal in a dialog and keeps its first 20 titles.
        assertEquals(tools(1..20), titles(a.homeFragment))
        loadMore(a.topRatedAppsFragment).performClick()
        Store.idleUntil { ShadowToast.getTextOfLatestToast() == "missing or invalid token" }
        // Top Rated reports the same message as a toast and keeps its 20 titles.
        assertEquals(20, titles(a.topRatedAppsFragment).size)
    }
}
