/*
 * Checks RequestAppActivity's request form. send fills in the app name and description, taps the
 * send button and returns the activity; the tests then check the server's answer: a success toast
 * and no dialog, or, for a blank name, a failure dialog with the server's message and no toast.
 * The email field comes prefilled from the signed-in user.
 */
package com.android.touchit.home

import android.view.View
import android.widget.EditText
import com.android.touchit.R
import com.android.touchit.testsupport.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RequestAppActivityTest {

    private fun send(appName: String): RequestAppActivity {
        // A fresh activity for each call; the email field is left as the screen filled it.
        val request = Robolectric.buildActivity(RequestAppActivity::class.java).setup().get()
        request.findViewById<EditText>(R.id.appName).setText(appName)
        request.findViewById<EditText>(R.id.description).setText("a tool I need")
        request.findViewById<View>(R.id.update).performClick()
        return request
    }

    @Test
    fun requestPrefillsEmailAndToastsSuccess() {
        val user = Store.signIn()
        val request = send("Pocket Tool")
        assertEquals(user.email, request.findViewById<EditText>(R.id.email).text.toString())
        Store.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Application Request sent to admin successfully", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun requestWithoutAppNameShowsFailure() {
        Store.signIn()
        send("")
        Store.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("App Request Failed", dialog.title)
        assertEquals("appName can't be blank", dialog.message)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
