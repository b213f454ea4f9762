/*
 * Shows a transparent-background dialog that collects an email and passes it to the hosting
 * LoginActivity's resetPassword. The activity then drives the spinner, calling showProgress before
 * the request and hideProgress with a result message after it.
 */
package com.android.touchit.onboarding

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import com.android.touchit.R

class PasswordResetDialog(var activity: Activity, hidetitle: Int) : Dialog(activity, hidetitle) {
    private lateinit var editText: EditText
    private lateinit var progress_bar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.password_reset_dialog)
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        editText = findViewById(R.id.email)
        progress_bar = findViewById(R.id.progress_bar)
        findViewById<View>(R.id.reset_button).setOnClickListener {
            // Only blank or whitespace-only input is rejected here, and no email format check is
            // made. The text is trimmed before it is passed on.
            if (editText.text.toString().isBlank()) {
                Toast.makeText(activity, "Please enter valid email", Toast.LENGTH_LONG).show()
            }else{
                // The dialog must be created with a LoginActivity, or this cast throws
                // ClassCastException.
                val loginActivity =activity as LoginActivity
                loginActivity.resetPassword(editText.text.toString().trim())
            }
        }
    }

    fun showProgress(){
        progress_bar.visibility = View.VISIBLE
    }

    fun hideProgress(message:String){
        progress_bar.visibility = View.INVISIBLE
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    }

    /**
     * progress_bar is only assigned in onCreate, so this override must not run before the dialog
     * has been created.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener(listener)
        progress_bar.visibility = View.INVISIBLE
    }
}
