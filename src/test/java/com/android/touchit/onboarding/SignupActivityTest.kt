/*
 * Tests of SignupActivity: reaching it from the login link, a sign-up that stores the user and
 * opens MainActivity, the order of its local checks, the server's refusal of taken names and
 * emails, and the link back to login. Fields are filled through SignInSteps.type. Results come
 * from the next started Intent, PreferencesManager, toasts and the latest AlertDialog.
 */
package com.android.touchit.onboarding

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.global.PreferencesManager
import com.android.touchit.home.MainActivity
import com.android.touchit.onboarding.SignInSteps.clickLink
import com.android.touchit.onboarding.SignInSteps.toastAfter
import com.android.touchit.onboarding.SignInSteps.type
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {
    private lateinit var signup: SignupActivity
    private val prefs get() = PreferencesManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Store.start()
        signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
    }

    /**
     * The confirm field defaults to the password, so most calls type matching passwords; the last
     * two checks pass a different one.
     */
    private fun signUp(name: String, email: String, password: String, confirm: String = password) {
        signup.type(R.id.name, name)
        signup.type(R.id.email, email)
        signup.type(R.id.password, password)
        signup.type(R.id.retype_password, confirm)
        signup.findViewById<View>(R.id.signup_button).performClick()
    }

    /**
     * This waits for the failure dialog and checks its title. It then clears ShadowAlertDialog, so
     * a second call in the same test waits for a new dialog instead of returning this one at once.
     */
    private fun failure(): String {
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Sign up Failed", dialog.title)
        ShadowAlertDialog.reset()
        return dialog.message.toString()
    }

    @Test
    fun createAccountLinkOpensSignupWhichStoresUserAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login link starts SignupActivity and finishes LoginActivity. The test then goes on
        // with the activity built in setUp, not one created from that Intent.
        login.findViewById<TextView>(R.id.signin_link).clickLink()
        assertEquals(SignupActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)

        // A name such as new123456789 is new on every run, so the sign-up succeeds.
        val name = "new${System.nanoTime()}"
        signUp(name, "$name@example.com", "pw1")
        Store.idleUntil { signup.isFinishing }
        val next = shadowOf(signup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(name, prefs.getUser()?.username)
        assertEquals(prefs.getUser()?.token, prefs.getUserAccessToken())
        assertTrue(prefs.isUserLoggedIn())
    }

    @Test
    fun signupChecksRunInOrder() {
        // Each row passes every check before the one it targets, so its toast shows the first
        // failing check. The first row shows the username is checked before the empty email; ann_1
        // fails on the underscore. In the fifth row the password is empty, so Enter password wins
        // even though a confirm is given.
        assertEquals("Invalid Username. Please use letters and numbers only.", toastAfter { signUp("", "", "") })
        assertEquals("Invalid Username. Please use letters and numbers only.", toastAfter { signUp("ann_1", "a@example.com", "pw") })
        assertEquals("Enter email address", toastAfter { signUp("Ann1", "", "") })
        assertEquals("Enter a valid email", toastAfter { signUp("Ann1", "ann", "pw") })
        assertEquals("Enter password", toastAfter { signUp("Ann1", "ann@example.com", "", "pw") })
        assertEquals("Enter Confirm password", toastAfter { signUp("Ann1", "ann@example.com", "pw", "") })
        assertEquals("Both passwords must be same", toastAfter { signUp("Ann1", "ann@example.com", "pw", "pw2") })
    }

    @Test
    fun takenUsernameOrEmailShowsItsLines() {
        signUp("tess", "tess@example.com", "pw1")
        assertEquals("Username has already been taken\nEmail has already been taken\n", failure())
        // The test expects TESS, with a fresh email, to be refused as the same name as tess.
        signUp("TESS", "other${System.nanoTime()}@example.com", "pw1")
        assertEquals("Username has already been taken\n", failure())
        // After both refusals the activity is still open and no user is signed in.
        assertFalse(signup.isFinishing)
        assertFalse(prefs.isUserLoggedIn())
    }

    @Test
    fun clickHereGoesBackToLogin() {
        // The signup screen's own signin_link leads back to LoginActivity and finishes
        // SignupActivity.
        signup.findViewById<TextView>(R.id.signin_link).clickLink()
        assertEquals(LoginActivity::class.java.name, shadowOf(signup).nextStartedActivity.component?.className)
        assertTrue(signup.isFinishing)
    }
}
