/*
 * Tests of LoginActivity's sign-in and password-reset flows, plus SignInSteps, the helpers shared
 * with SignupActivityTest. Each test starts the StoreServer and builds a fresh LoginActivity, then
 * types into EditTexts and clicks a button. Results are read from the started Intent,
 * PreferencesManager, toasts and AlertDialogs after Store.idleUntil has run the main looper. The
 * user tess is expected to exist on the server with password secret1.
 */
package com.android.touchit.onboarding

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps the sign-in tests share: the app's own link path is its ClickableSpan's onClick. */
object SignInSteps {
    /**
     * single() throws unless the text holds exactly one ClickableSpan, so a link with no span or
     * with two fails here.
     */
    fun TextView.clickLink() = (text as Spanned).getSpans(0, text.length, ClickableSpan::class.java).single().onClick(this)

    fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * The toast is read right after the click with no looper idling, so only toasts shown during
     * the click itself are seen. A toast from an earlier step is returned again if the click shows
     * none; null means no toast has been shown at all.
     */
    fun toastAfter(click: () -> Unit): String? {
        click()
        return ShadowToast.getTextOfLatestToast()?.toString()
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var login: LoginActivity
    /**
     * This is a getter, so each read builds a new PreferencesManager on the current test's
     * application.
     */
    private val prefs get() = PreferencesManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Store.start()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun logIn(email: String, password: String) {
        login.type(R.id.email, email)
        login.type(R.id.password, password)
        login.findViewById<View>(R.id.signup_button).performClick()
    }

    @Test
    fun logInStoresUserAndOpensMain() {
        logIn("tess@example.com", "secret1")
        // The activity finishes only after the login answer has been handled, so isFinishing marks
        // that the call has returned.
        Store.idleUntil { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("tess", prefs.getUser()?.username)
        assertEquals(prefs.getUser()?.token, prefs.getUserAccessToken())
        assertTrue(prefs.isUserLoggedIn())
        // Asking the server with the stored token shows that it is a live token for tess.
        val me = Store.gateway().getUserDetails("Token ${prefs.getUserAccessToken()}").blockingFirst()
        assertEquals("tess@example.com", me.user.email)
    }

    @Test
    fun loginChecksEmailThenPassword() {
        // Checks stop at the first failure: an empty email is reported before the password is
        // looked at, and tess@example is refused by the format check.
        assertEquals("Enter email address", toastAfter { logIn("", "secret1") })
        assertEquals("Enter a valid email", toastAfter { logIn("tess@example", "secret1") })
        assertEquals("Enter password", toastAfter { logIn("tess@example.com", "") })
    }

    @Test
    fun refusedLoginShowsServerMessage() {
        // A wrong password puts the server's own message in the dialog, leaves the activity open
        // and stores nothing.
        logIn("tess@example.com", "wrong")
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Login Failed", dialog.title)
        assertEquals("email or password is invalid", dialog.message)
        assertFalse(login.isFinishing)
        assertFalse(prefs.isUserLoggedIn())
    }

    /**
     * Clicking the forgot-password span shows a Dialog, taken as the latest one ShadowDialog
     * recorded.
     */
    private fun openReset(): Dialog {
        login.findViewById<TextView>(R.id.forgot_password).clickLink()
        return ShadowDialog.getLatestDialog()
    }

    private fun reset(dialog: Dialog, email: String) {
        dialog.findViewById<EditText>(R.id.email).setText(email)
        dialog.findViewById<View>(R.id.reset_button).performClick()
    }

    @Test
    fun resetLinkSendsResetAndToastsSent() {
        val dialog = openReset()
        assertTrue(dialog.isShowing)
        reset(dialog, "tess@example.com")
        // The dialog closes at once on a well-formed email, before the server answers; the success
        // toast is awaited only afterwards.
        assertFalse(dialog.isShowing)
        val sent = "Password reset link sent to your email, please check"
        Store.idleUntil { ShadowToast.getTextOfLatestToast() == sent }
    }

    @Test
    fun resetChecksEmailAndToastsNotValidForUnknownEmail() {
        val dialog = openReset()
        // Empty and malformed emails are refused locally by synchronous toasts while the dialog
        // stays open. An address unknown to the server gets its toast only after the reply, hence
        // the wait.
        assertEquals("Enter email", toastAfter { reset(dialog, "") })
        assertEquals("Enter valid email", toastAfter { reset(dialog, "nobody") })
        assertTrue(dialog.isShowing)
        reset(dialog, "nobody@example.com")
        val notValid = "Email is not valid. Please enter valid Email."
        Store.idleUntil { ShadowToast.getTextOfLatestToast() == notValid }
    }
}
