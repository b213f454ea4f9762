/*
 * Robolectric tests add and remove wish-list entries from three places: the app details screen,
 * the category grid and the WishListActivity grid. Each test signs a fresh user up, drives the UI
 * and waits on the main looper through Store.idleUntil. It then asks the server directly through
 * the Gateway whether the app is favorited, so both the labels and the server state are checked.
 * Helpers read button labels from adapter item views and the message of the latest AlertDialog.
 */
package com.android.touchit.home

import android.app.Activity
import android.content.Intent
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.global.PreferencesManager
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.retrofit.UserModel
import com.android.touchit.testsupport.Store
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WishListTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var user: UserModel

    @Before
    fun signIn() {
        // Each test gets a brand-new user, so its wish list starts empty and favourites set by
        // other tests never show up.
        user = Store.signIn()
    }

    /**
     * This asks the server with user.token, the token from sign-up, not the stored one, so it
     * still works after expire() replaces the stored token. blockingFirst waits on the test thread
     * for the answer.
     */
    private fun favourite(appId: String) =
            Store.gateway().getAppDetails("Token " + user.token, appId).blockingFirst().app.favorited

    private fun favText(a: Activity) = a.findViewById<TextView>(R.id.fav_text).text.toString()

    /**
     * The intent is null when the activity is opened directly, or the Intent the drawer click
     * started. The grid is returned only once the activity has set an adapter on it.
     */
    private fun wishList(intent: Intent? = null): GridView {
        val grid = Robolectric.buildActivity(WishListActivity::class.java, intent).setup().get()
                .findViewById<GridView>(R.id.grid_view)
        Store.idleUntil { grid.adapter != null }
        return grid
    }

    /**
     * Each call builds a new item view for position i with no convertView, so its label shows the
     * adapter's current state rather than a view kept from before.
     */
    private fun label(grid: GridView, i: Int) = grid.adapter.getView(i, null, grid).findViewById<TextView>(R.id.download_app)

    /**
     * The stored token becomes one the server refuses, so every later app call fails with the
     * server's token message.
     */
    private fun expire() = PreferencesManager(app).storeUserAccessToken("expired")

    private fun latestError() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** The details button adds a favourite, the drawer's Wish list lists it, removing drops it. */
    @Test
    fun addOnDetailsThenRemoveFromWishList() {
        val details = Store.openDetails("com.test.app02")
        assertEquals("Add to Wish list", favText(details))
        details.findViewById<LinearLayout>(R.id.add_to_wishlist_layout).performClick()
        Store.idleUntil { favText(details) == "Remove from Wish list" }
        assertEquals(true, favourite("com.test.app02"))
        // The check runs after the favourite click, so the toggle must leave the screenshot row
        // with its single child.
        assertEquals(1, details.findViewById<LinearLayout>(R.id.screen_shot_layout).childCount)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.wishList).performClick()
        // The drawer click only records the started Intent in the shadow; wishList builds the
        // activity from that Intent as the drawer would open it.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WishListActivity::class.java.name, started.component!!.className)
        val grid = wishList(started)
        // Every adapter position is mapped to its AppDetailsModel appId; exactly the one app added
        // above must be listed.
        assertEquals(listOf("com.test.app02"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppDetailsModel).appId })
        assertEquals("Remove from Wish list", label(grid, 0).text)
        label(grid, 0).performClick()
        // Removing from the wish-list grid drops the item from the adapter, so the wait is on the
        // count reaching zero rather than on a label change.
        Store.idleUntil { grid.adapter.count == 0 }
        assertEquals(false, favourite("com.test.app02"))
    }

    /** The category grid's buttons add and remove, the details button removes; each flips its label. */
    @Test
    fun gridAndDetailsButtonsFlipBothWays() {
        val categories = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()
        val tags = categories.findViewById<ListView>(R.id.categories_list)
        Store.idleUntil { tags.adapter != null }
        // The click picks the first tag row; the grid in the same activity then fills with that
        // tag's apps, whose first is com.test.app01, as the favourite checks below show.
        tags.performItemClick(null, 0, 0)
        val grid = categories.findViewById<GridView>(R.id.grid_view)
        Store.idleUntil { grid.adapter != null }
        assertEquals("Add to Wish list", label(grid, 0).text)
        label(grid, 0).performClick()
        Store.idleUntil { label(grid, 0).text == "Remove from Wish list" }
        assertEquals(true, favourite("com.test.app01"))
        label(grid, 0).performClick()
        Store.idleUntil { label(grid, 0).text == "Add to Wish list" }
        assertEquals(false, favourite("com.test.app01"))

        // The app is favorited on the server before its details open, so the details screen must
        // start in the Remove state.
        Store.gateway().addToWishList("Token " + user.token, "com.test.app03", emptyMap()).blockingFirst()
        val details = Store.openDetails("com.test.app03")
        assertEquals("Remove from Wish list", favText(details))
        details.findViewById<LinearLayout>(R.id.add_to_wishlist_layout).performClick()
        Store.idleUntil { favText(details) == "Add to Wish list" }
        assertEquals(false, favourite("com.test.app03"))
    }

    /** Two removals made before either answers each drop the app chosen. */
    @Test
    fun quickRemovalsDropTheChosenApps() {
        for (appId in listOf("com.test.app01", "com.test.app02", "com.test.app03"))
            Store.gateway().addToWishList("Token " + user.token, appId, emptyMap()).blockingFirst()
        val grid = wishList()
        // Both labels are taken before any click, so the second click still targets com.test.app02
        // even if the first removal changes positions.
        val (first, second) = label(grid, 0) to label(grid, 1)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() } // calls made at once, answered in turn
        // Resetting in finally restores the normal io scheduler even if a click throws, so the
        // idling below and later tests run unchanged.
        try { first.performClick(); second.performClick() } finally { RxJavaPlugins.reset() }
        // Both answers are handled only when the main looper runs; the single item left must be
        // com.test.app03, the app neither click chose.
        Store.idleUntil { grid.adapter.count == 1 }
        assertEquals("com.test.app03", (grid.adapter.getItem(0) as AppDetailsModel).appId)
    }

    /** A refused call shows the server's message and changes neither the list nor the labels. */
    @Test
    fun refusedCallsShowTheErrorAndKeepState() {
        // The favourite is added while the token is still good, so the grid lists com.test.app04
        // first and the details for com.test.app05 finish loading before the token is replaced.
        Store.gateway().addToWishList("Token " + user.token, "com.test.app04", emptyMap()).blockingFirst()
        val grid = wishList()
        val details = Store.openDetails("com.test.app05")
        expire()
        label(grid, 0).performClick()
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", latestError())
        // The refused removal must leave com.test.app04 in the grid.
        assertEquals(1, grid.adapter.count)

        // Clearing the latest dialog makes the next wait end only on a new dialog, not on the one
        // already shown.
        ShadowAlertDialog.reset()
        details.findViewById<LinearLayout>(R.id.add_to_wishlist_layout).performClick()
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", latestError())
        assertEquals("Add to Wish list", favText(details))

        ShadowAlertDialog.reset()
        // Opening the wish list with the refused token must show the same message. The server
        // still has the app favorited, as favourite() confirms with the original token.
        Robolectric.buildActivity(WishListActivity::class.java).setup()
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("missing or invalid token", latestError())
        assertEquals(true, favourite("com.test.app04"))
    }
}
