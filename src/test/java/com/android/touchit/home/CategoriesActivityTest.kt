/*
 * Drives CategoriesActivity against the test store: the tag list, then a tag's grid of apps with
 * load more, search within the tag and the wish-list button, and Up or Back, which first return to
 * the list and then finish the screen. Each test calls open first, because open assigns a and
 * waits until the two-tag list is in. The list, grid, details and search getters look their views
 * up again on every access, so they always read the activity that open set last.
 */
package com.android.touchit.home

import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.home.Browse.titles
import com.android.touchit.home.Browse.tools
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CategoriesActivityTest {
    /**
     * Set by open; every view getter reads through it, so using one before open throws.
     */
    private lateinit var a: CategoriesActivity
    private val list get() = a.findViewById<ListView>(R.id.categories_list)
    private val grid get() = a.findViewById<GridView>(R.id.grid_view)
    private val details get() = a.findViewById<View>(R.id.category_details)
    // Searches are typed, not submitted: a submit sends a second search, whose late reply would
    // replace the grid after the test has moved on.
    private val search get() = a.findViewById<SearchView>(R.id.search_bar)

    /** Opens the screen; for a signed-in user, once the tag list is in. */
    private fun open(signIn: Boolean = true) {
        // Without sign-in the tag request is refused, so there is no list to wait for; the test
        // then expects the refusal dialog instead.
        if (signIn) Store.signIn()
        a = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()
        if (signIn) Store.idleUntil { list.adapter?.count == 2 }
    }

    /**
     * Clicks row i and waits until the grid titles equal shown, so the next step sees this tag's
     * first page rather than an empty or stale grid.
     */
    private fun choose(i: Int, shown: List<String>) {
        shadowOf(list).performItemClick(i)
        Store.idleUntil { titles(grid) == shown }
    }

    /**
     * Reads a laid-out child, so the grid must already have at least i + 1 children, which is why
     * the test waits on childCount first.
     */
    private fun label(i: Int) = grid.getChildAt(i).findViewById<TextView>(R.id.download_app).text.toString()

    /** Tag list, the tag's apps with load more, search in the tag, wish list; Up goes back. */
    @Test
    fun tagListThenItsAppsWithMoreSearchAndWishList() {
        open()
        assertEquals(listOf("Tools", "Games"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        val bar = a.findViewById<ViewGroup>(R.id.toolbar)
        assertTrue((0 until bar.childCount).map { bar.getChildAt(it) }.single { it is TextView && it.text == "Categories" }.width > 0)
        // A tag's first page holds 20 apps; load more then appends the remaining two, giving tools
        // 1 to 22.
        choose(0, tools(1..20))
        assertTrue(search.width > 0)
        assertEquals(View.GONE, list.visibility)
        assertEquals("Tools", a.findViewById<TextView>(R.id.category_title).text)
        a.findViewById<View>(R.id.load_more).performClick()
        Store.idleUntil { titles(grid) == tools(1..22) }
        // Among the 22 loaded apps this query yields tools 20 to 22, so three grid children are
        // expected.
        search.setQuery("tool 2", false)
        Store.idleUntil { titles(grid) == tools(20..22) }
        // Titles can match before layout has created the children, and label(0) needs a child to
        // exist.
        Store.idleUntil { grid.childCount == 3 }
        assertEquals("Add to Wish list", label(0))
        grid.getChildAt(0).findViewById<View>(R.id.download_app).performClick()
        Store.idleUntil { label(0) == "Remove from Wish list" }
        // The first Up leaves the details for the tag list and hides search; the second, with the
        // list showing, finishes the activity.
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, details.visibility)
        assertEquals(View.GONE, search.visibility)
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun backSearchBranchesAndFailure() {
        open()
        choose(1, listOf("Game 1", "Game 2", "Game 3"))
        // search stays inside the tag; no hit hides the grid, blank text brings the tag back
        search.setQuery("tool", false)
        Store.idleUntil { grid.visibility == View.GONE }
        search.setQuery("", false)
        Store.idleUntil { titles(grid) == listOf("Game 1", "Game 2", "Game 3") }
        // a refused page shows the server's message, and load more comes back
        Browse.unknownToken()
        a.findViewById<View>(R.id.load_more).performClick()
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.load_more).visibility)
        // Clears the recorded dialog so the check after the signed-out open can only see a new
        // one.
        ShadowAlertDialog.reset()
        // Back works like Up: the first press returns to the list without finishing, the second
        // finishes.
        a.onBackPressed()
        assertEquals(View.VISIBLE, list.visibility)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
        // Opened without sign-in, the tag request itself fails and shows the same server message.
        open(signIn = false)
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
