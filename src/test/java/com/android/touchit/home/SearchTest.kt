/*
 * Drives MainActivity's shared search bar over the Home, Categories and Recent tabs. A search
 * replaces the shown tab's grid and title and pages by 20 with load more; when nothing matches the
 * grid is hidden, and a blank query restores the tab's own list. The last step shows that a
 * refused token leads to the server's message in a dialog.
 */
package com.android.touchit.home

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.view.View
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Submits only non-blank text; a blank query is set without submitting, and the tests expect
     * that to restore the tab's list.
     */
    private fun search(a: MainActivity, text: String) = a.findViewById<SearchView>(R.id.search_bar).setQuery(text, text.isNotBlank())

    private fun title(f: Fragment) = f.view!!.findViewById<TextView>(R.id.apps_title).text.toString()

    private fun tab(a: MainActivity, i: Int) = a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.select()

    /** Home, Categories and Recent search; blank text brings each tab's list back. */
    @Test
    fun searchesOnHomeCategoriesAndRecent() {
        val a = Browse.main()
        // Each pair is a tab index and the fragment that tab shows.
        for ((i, f) in listOf(0 to a.homeFragment, 1 to a.categoriesFragment, 2 to a.recentAppsFragment)) {
            tab(a, i)
            search(a, "game")
            Store.idleUntil { titles(f) == listOf("Game 1", "Game 2", "Game 3") }
            assertEquals("Search Results", title(f))
            search(a, "")
            Store.idleUntil { titles(f) == tools(1..20) }
        }
    }

    @Test
    fun searchPagesNoHitsAndFailure() {
        val a = Browse.main()
        val home = a.homeFragment
        // 22 hits: a page of 20 offers more; search pages replace the grid and advance by 20, and
        // the next search's pages load more again
        for ((i, f) in listOf(0 to home, 1 to a.categoriesFragment, 2 to a.recentAppsFragment)) {
            tab(a, i)
            search(a, "tool")
            Store.idleUntil { title(f) == "Search Results" && titles(f) == tools(1..20) }
            assertEquals(View.VISIBLE, loadMore(f).visibility)
            loadMore(f).performClick()
            // The second page holds the last two of 22 hits and replaces the grid rather than
            // adding to it; with no more pages, load more hides.
            Store.idleUntil { titles(f) == tools(21..22) }
            assertEquals(View.GONE, loadMore(f).visibility)
            // A repeated search starts again from page one, so load more works again.
            search(a, "tool")
            Store.idleUntil { titles(f) == tools(1..20) }
            loadMore(f).performClick()
            Store.idleUntil { titles(f) == tools(21..22) }
        }
        tab(a, 0)
        search(a, "nothing like it")
        Store.idleUntil { grid(home).visibility == View.GONE }
        assertEquals(View.GONE, loadMore(home).visibility)
        // From here the server refuses the token, so the next search fails.
        Browse.unknownToken(a)
        search(a, "game")
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
