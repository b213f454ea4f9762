/*
 * Checks MainActivity's navigation drawer. After sign-in the activity fetches the user, stores it
 * in PreferencesManager and fills the header with the name, the email and the downloaded avatar;
 * the menu entries start their screens, and logout clears the stored user and opens LoginActivity
 * as a new task. The second test shows that when the fetch is refused, the header keeps the stored
 * user and its token is left unchanged.
 */
package com.android.touchit.home

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.global.PreferencesManager
import com.android.touchit.onboarding.LoginActivity
import com.android.touchit.retrofit.UserModel
import com.android.touchit.retrofit.UserUpdateRequest
import com.android.touchit.retrofit.UserWrapperDto
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
    private val icon = "http://api.storefront.example/apps/com.test.app01/icon.png"

    private fun header(main: MainActivity, id: Int) = main.findViewById<SlidingMenuHeader>(R.id.navigation).findViewById<TextView>(id)

    @Test
    fun drawerShowsFetchedUserAndOpensScreens() {
        val user = Store.signIn()
        // Setting the profile image through the gateway returns a new token; storing that token
        // lets the activity fetch the user with this image.
        val token = Store.gateway().updateProfile("Token ${user.token}",
                UserWrapperDto(UserUpdateRequest(icon, "", "", "", ""))).blockingFirst().user.token
        prefs.storeUserAccessToken(token)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Store.idleUntil { prefs.getUser()?.image == icon }
        assertEquals(user.username, header(main, R.id.name).text.toString())
        assertEquals(user.email, header(main, R.id.email).text.toString())
        val avatar = main.findViewById<ImageView>(R.id.avatar)
        val placeholder = (main.getDrawable(R.drawable.ico_profile_image) as BitmapDrawable).bitmap
        // Waits until the avatar holds a bitmap other than the placeholder, meaning the icon has
        // loaded.
        Store.idleUntil { (avatar.drawable as? BitmapDrawable)?.bitmap?.sameAs(placeholder) == false }
        val bitmap = (avatar.drawable as BitmapDrawable).bitmap // the 96 px icon, fitted to the 64dp avatar
        assertEquals(listOf(64, 64), listOf(bitmap.width, bitmap.height))

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        main.findViewById<ImageView>(R.id.navigation_icon).performClick()
        Store.idleUntil { // frames: the clock moves on and the drawer scrolls open
            // Each pass moves the looper clock on by 50 ms and lets the drawer take its next
            // scroll step.
            shadowOf(main.mainLooper).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
            drawer.isDrawerOpen(GravityCompat.START)
        }
        val links = mapOf(R.id.wishList to WishListActivity::class.java, R.id.settings to SettingsActivity::class.java,
                R.id.settings_icon to SettingsActivity::class.java, R.id.categories to CategoriesActivity::class.java,
                R.id.requestApp to RequestAppActivity::class.java)
        // nextStartedActivity returns starts in order and removes them, so each click must start
        // exactly one screen.
        for ((id, screen) in links) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }

        main.findViewById<ImageView>(R.id.logout).performClick()
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Compared for equality, so any flag beyond these two fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        assertNull(prefs.getUser())
        assertFalse(prefs.isUserLoggedIn())
        assertTrue(main.isFinishing)
    }

    @Test
    fun refusedFetchKeepsStoredUserInHeader() {
        // No sign-in here: the stored user has a token the server refuses, and the header must
        // keep showing that user.
        Store.start()
        prefs.storeUser(UserModel("kept", "user", "kept@example.com", "stale", null))
        prefs.storeUserAccessToken("stale")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Store.idleUntil { header(main, R.id.name).text.isNotEmpty() }
        assertEquals("kept", header(main, R.id.name).text.toString())
        assertEquals("kept@example.com", header(main, R.id.email).text.toString())
        assertEquals("stale", prefs.getUser()!!.token)
    }
}
