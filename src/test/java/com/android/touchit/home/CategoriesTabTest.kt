/*
 * Checks the tag spinner that serves as the custom view of MainActivity's second tab. It lists the
 * server's tags, and choosing a tag moves the pager to that tab and reloads the categories
 * fragment with that tag's apps, while the spinner keeps showing its fixed label.
 */
package com.android.touchit.home

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.home.Browse.loadMore
import com.android.touchit.home.Browse.titles
import com.android.touchit.home.Browse.tools
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoriesTabTest {
    /** The spinner holds the server's tags; choosing one shows that tag's apps on its tab. */
    @Test
    fun choosingATagShowsItsApps() {
        val a = Browse.main()
        val spinner = a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.customView as Spinner
        assertEquals(listOf("Tools", "Games"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        val f = a.categoriesFragment
        assertEquals("Tools", f.view!!.findViewById<TextView>(R.id.category_title).text)
        // Games has three apps, fewer than a page, so load more stays hidden; Tools fills a page
        // of 20 and shows it again.
        spinner.setSelection(1, false)
        Store.idleUntil { titles(f) == listOf("Game 1", "Game 2", "Game 3") }
        assertEquals(1, a.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("Games", f.view!!.findViewById<TextView>(R.id.category_title).text)
        assertEquals("CATEGORIES", (spinner.selectedView as TextView).text)
        assertEquals(View.GONE, loadMore(f).visibility)
        spinner.setSelection(0, false)
        Store.idleUntil { titles(f) == tools(1..20) }
        assertEquals(View.VISIBLE, loadMore(f).visibility)
    }
}
