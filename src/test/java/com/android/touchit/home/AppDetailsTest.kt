/*
 * Walks one app from the wish list to its details screen. The test signs in, adds com.test.app01
 * to the wish list directly through the gateway, and taps the first grid cell. It then starts
 * AppDetailsActivity with the intent the list started and checks the text fields, rating and
 * button labels. Finally it waits for the screenshot to load, opens and closes its zoomed view,
 * and taps the logo.
 */
package com.android.touchit.home

import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDetailsTest {

    /** A grid tap opens the app's details, its screenshot zooms and the logo goes home. */
    @Test
    fun gridTapShowsDetailsAndScreenshots() {
        val user = Store.signIn()
        // blockingFirst waits for the server's reply, so the wish list holds one entry before the
        // activity below asks for it.
        Store.gateway().addToWishList("Token " + user.token, "com.test.app01", emptyMap()).blockingFirst()
        val list = Robolectric.buildActivity(WishListActivity::class.java).setup().get()
        val grid = list.findViewById<GridView>(R.id.grid_view)
        Store.idleUntil { grid.adapter != null }
        // A null view at position 0 is enough for the item click listener to open the first app.
        grid.performItemClick(null, 0, 0)
        val details = Robolectric.buildActivity(AppDetailsActivity::class.java,
                shadowOf(list).nextStartedActivity).setup().get()
        val text = { id: Int -> details.findViewById<TextView>(id).text.toString() }
        Store.idleUntil { text(R.id.app_title) == "Tool 01" }
        assertEquals("Tool 01 summary", text(R.id.app_summary))
        assertEquals("About Tool 01.", text(R.id.app_description))
        assertEquals("100+", text(R.id.app_downloads_count))
        assertEquals(0.7f, details.findViewById<RatingBar>(R.id.ratingBar).rating, 0.01f)
        // The app is already on the wish list, so the toggle offers removal.
        assertEquals("Remove from Wish list", text(R.id.fav_text))
        assertEquals("Download App", text(R.id.download_btn))

        val shots = details.findViewById<LinearLayout>(R.id.screen_shot_layout)
        assertEquals(1, shots.childCount)
        val shot = shots.getChildAt(0) as ImageView
        // s1.png is 96x160, the placeholder square
        Store.idleUntil { shot.drawable.intrinsicHeight > shot.drawable.intrinsicWidth }
        val zoom = details.findViewById<View>(R.id.img_zoom_layout)
        shot.performClick()
        assertEquals(View.VISIBLE, zoom.visibility)
        // assertSame shows the zoom view holds the tapped screenshot's own drawable, not a fresh
        // load.
        assertSame(shot.drawable, details.findViewById<ImageView>(R.id.screen_shot_zoom).drawable)
        zoom.performClick()
        assertEquals(View.GONE, zoom.visibility)

        details.findViewById<View>(R.id.app_logo).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        // Going home also finishes the details screen, so it leaves the back stack.
        assertTrue(details.isFinishing)
    }
}
