/*
 * Robolectric tests drive SettingsActivity against the running StoreServer. Each test fills
 * EditTexts, clicks the update button and waits on the main looper for the resulting AlertDialog.
 * It then checks the dialog text, the token PreferencesManager now holds and what the server
 * returns. The success test also reads the profile back over plain OkHttp and logs in with the new
 * password. The failure test reuses another user's name so that the server refuses it.
 */
package com.android.touchit.home

import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import com.android.touchit.R
import com.android.touchit.global.PreferencesManager
import com.android.touchit.retrofit.LoginRequest
import com.android.touchit.retrofit.UserWrapperDto
import com.android.touchit.testsupport.Store
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs = PreferencesManager(RuntimeEnvironment.getApplication())

    /**
     * Only the ids in the map are overwritten; every other field keeps what the activity loaded.
     * The wait ends on any AlertDialog, so a dialog shown earlier in the same test would be
     * returned instead of the update's.
     */
    private fun update(settings: SettingsActivity, fields: Map<Int, String>): ShadowAlertDialog {
        for ((id, text) in fields) settings.findViewById<EditText>(id).setText(text)
        settings.findViewById<View>(R.id.update).performClick()
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun updateSendsFiveFieldsAndStoresNewToken() {
        val main = Browse.main()
        // The !! throws if no user is stored by the time Browse.main() has returned.
        val user = prefs.getUser()!!
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(user.username, settings.findViewById<EditText>(R.id.name).text.toString())
        assertEquals(user.email, settings.findViewById<EditText>(R.id.email).text.toString())
        val name = user.username + "x"
        val dialog = update(settings, mapOf(R.id.name to name, R.id.email to "$name@example.com", R.id.pic to "http://img/p.png",
                R.id.password to "pw2", R.id.short_bio to "likes tools"))
        assertEquals("Profile Updated", dialog.title)
        assertEquals("Profile updated successfully", dialog.message)
        // The update must have replaced the stored access token; an unchanged token fails the next
        // check.
        val token = prefs.getUserAccessToken()
        assertNotEquals(user.token, token)
        // The profile is read straight from the server with the new token, outside the app's
        // Gateway, and each changed field must appear in the raw JSON; the password is proved
        // instead by the login below.
        val body = OkHttpClient().newCall(Request.Builder().url("https://api.market-hub.example/api/user")
                .header("Authorization", "Token $token").build()).execute().body()!!.string()
        for (part in listOf("\"username\":\"$name\"", "\"email\":\"$name@example.com\"", "\"image\":\"http://img/p.png\"", "\"bio\":\"likes tools\""))
            assertTrue(body, body.contains(part))
        // A login through the Gateway with the new email and password shows the password change
        // reached the server.
        assertEquals(name, Store.gateway().loginUser(UserWrapperDto(LoginRequest("$name@example.com", "pw2"))).blockingFirst().user.username)
        // reopened Settings shows the new profile, and the tabs' earlier token still works
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(name, reopened.findViewById<EditText>(R.id.name).text.toString())
        assertEquals("$name@example.com", reopened.findViewById<EditText>(R.id.email).text.toString())
        main.findViewById<SearchView>(R.id.search_bar).setQuery("game", true)
        Store.idleUntil { Browse.titles(main.homeFragment) == listOf("Game 1", "Game 2", "Game 3") }
    }

    @Test
    fun refusedUpdateShowsFailureAndKeepsToken() {
        // The first sign-up only supplies a username the server already holds; the second leaves
        // its own user and token stored for the activity to use.
        val other = Store.signIn()
        Store.signIn()
        val token = prefs.getUserAccessToken()
        // Only the name field changes, to the other user's name, so the refusal is for that
        // duplicate.
        val dialog = update(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), mapOf(R.id.name to other.username))
        assertEquals("Profile Updated Failed", dialog.title)
        assertTrue(dialog.message.toString(), dialog.message.contains("has already been taken"))
        // A refused update must leave the stored token exactly as it was.
        assertEquals(token, prefs.getUserAccessToken())
    }
}
