/*
 * Checks which screen SplashActivity opens: LoginActivity when nothing is stored, and MainActivity
 * once a user and an access token are stored.
 */
package com.android.touchit.onboarding

import com.android.touchit.global.FrameworkApplication
import com.android.touchit.global.PreferencesManager
import com.android.touchit.home.MainActivity
import com.android.touchit.retrofit.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * The splash must finish during setup with no looper idling; the class name of the Intent it
     * started is returned, or null if that Intent names no component.
     */
    private fun nextScreen(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun noStoredUserOpensLogin() {
        // Confirms that Robolectric runs the app's own FrameworkApplication, so the splash starts
        // under the app's real Application.
        assertTrue(RuntimeEnvironment.getApplication() is FrameworkApplication)
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun storedUserAndTokenOpenMain() {
        val preferences = PreferencesManager(RuntimeEnvironment.getApplication())
        // Both the user and the separate access token are stored, with the same value t1 in each.
        preferences.storeUser(UserModel("ann", "user", "ann@example.com", "t1", null))
        preferences.storeUserAccessToken("t1")
        assertEquals(MainActivity::class.java.name, nextScreen())
    }
}
