/*
 * Registration screen that checks the form fields in a fixed order, then posts a signup request
 * through the injected Gateway and ServerService. On success it stores the returned user and token
 * and opens MainActivity. On failure it turns the server's error JSON into an alert. Views are
 * looked up lazily on first access, so none may be read before the layout is set.
 */
package com.android.touchit.onboarding

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.PreferencesManager
import com.android.touchit.home.MainActivity
import com.android.touchit.log.AppLogger
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.retrofit.SignupRequest
import com.android.touchit.retrofit.UserModel
import com.android.touchit.retrofit.UserWrapperDto

import javax.inject.Inject

import org.json.JSONObject
import kotlin.text.Regex

class SignupActivity : BaseActivity() {
    private val name: EditText by bind(R.id.name)
    private val email: EditText by bind(R.id.email)
    private val password: EditText by bind(R.id.password)
    private val retype_password: EditText by bind(R.id.retype_password)
    private val signup_button: View by bind(R.id.signup_button)
    private val signin_link: TextView by bind(R.id.signin_link)

    private val progress_bar: ProgressBar by bind(R.id.progress_bar)

    @Inject
    lateinit var service: ServerService

    @Inject
    lateinit var gateway: Gateway

    @Inject
    lateinit var preferencesManager: PreferencesManager

    /**
     * Each bound view is resolved by findViewById the first time it is read and then cached.
     * LazyThreadSafetyMode.NONE adds no locking, so these properties must only be read from one
     * thread.
     */
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> {
        return unsafeLazy { findViewById<T>(idRes) }
    }

    private fun <T> unsafeLazy(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)

    override fun getLayoutId() = R.layout.activity_signup

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        initListeners()
        initSignInLink()
    }

    /**
     * Builds "Already registered? Click here!" with three spans. Range 0..20, the prompt plus its
     * trailing space, is grey. Range 20..31 is both clickable and coloured with the button colour.
     */
    private fun initSignInLink() {
        val alreadyRegistered = "Already registered?"
        val clickableText = "Click here!"
        val text = "$alreadyRegistered $clickableText"
        // "Already registered?" is 19 chars, so linkStart = 20 covers it plus the space. linkEnd =
        // 11 + 20 = 31, the full text length, so the link spans "Click here!".
        val linkStart = alreadyRegistered.length + 1
        val linkEnd = clickableText.length + linkStart
        val sb = SpannableString(text)
        sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.dark_grey)),
                0,
                linkStart,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        sb.setSpan(
                object : ClickableSpan() {
                    // Finishing this screen means Back from LoginActivity does not return to
                    // signup.
                    override fun onClick(textView: View) {
                        startActivity(Intent(this@SignupActivity, LoginActivity::class.java))
                        finish()
                    }
                },
                linkStart,
                linkEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.button_bg_color)),
                linkStart,
                linkEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        signin_link.text = sb
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the link would never fire.
        signin_link.movementMethod = LinkMovementMethod.getInstance()

    }

    private fun initListeners() {
        // Checks run in order and stop at the first failure, showing one toast. signupUser runs
        // only when every check passes.
        signup_button.setOnClickListener {
            val namePattern = "[A-Za-z0-9]+"
            // matches requires the whole name to fit the pattern. For example, "john1" passes,
            // while "john_1" or "john 1" fails because of the underscore or space. An empty name
            // is treated as invalid.
            val nameRegex = Regex(namePattern)
            val isValid = if (name.text.toString().isNotEmpty())
                nameRegex.matches(name.text.toString())
            else false
            if (!isValid)
                Toast.makeText(this, "Invalid Username. Please use letters and numbers only.", Toast.LENGTH_SHORT).show()
            else if (email.text.toString().isEmpty())
                Toast.makeText(this, "Enter email address", Toast.LENGTH_SHORT).show()
            else if (!isEmailValid(email.text.toString()))
                Toast.makeText(this, "Enter a valid email", Toast.LENGTH_SHORT).show()
            else if (password.text.toString().isEmpty())
                Toast.makeText(this, "Enter password", Toast.LENGTH_SHORT).show()
            else if (retype_password.text.toString().isEmpty())
                Toast.makeText(this, "Enter Confirm password", Toast.LENGTH_SHORT).show()
            else if (password.text.toString() != retype_password.text.toString())
                Toast.makeText(this, "Both passwords must be same", Toast.LENGTH_SHORT).show()
            else
                signupUser()
        }
        signin_link.setOnClickListener {
        }
    }

    /**
     * The untrimmed field texts are sent as they are. The spinner shown here is hidden again in
     * both callbacks.
     */
    private fun signupUser() {
        progress_bar.visibility = View.VISIBLE
        service.serviceCall(
                gateway.signupUser(UserWrapperDto(SignupRequest(name.text.toString(), email.text.toString(), password.text.toString()))),
                object : ServiceCallback<UserWrapperDto<UserModel>> {
                    // goToHomeScreen finishes this activity, so the spinner is hidden on a screen
                    // that is already closing.
                    override fun onSuccess(userWrapperDto: UserWrapperDto<UserModel>) {
                        AppLogger.d("signup", "success")
                        goToHomeScreen(userWrapperDto.user)
                        progress_bar.visibility = View.INVISIBLE
                    }

                    // error must be a JSON object holding an "errors" object, or JSONObject and
                    // getJSONObject throw JSONException. For example, {"errors":{"username":"has
                    // already been taken"}} becomes "Username has already been taken\n". If
                    // neither key is present, the alert shows an empty message.
                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        progress_bar.visibility = View.INVISIBLE
                        var errorMessage = ""
                        val errorJson = JSONObject(error)
                        val errorDetails = errorJson.getJSONObject("errors")
                        if (!errorDetails.isNull("username")) {
                            errorMessage += "Username ${errorDetails.getString("username")}" + "\n"
                        }
                        if (!errorDetails.isNull("email")) {
                            errorMessage += "Email ${errorDetails.getString("email")}" + "\n"
                        }

                        displayError(errorMessage)
                    }
                }
        )
    }

    /**
     * setCancelable(false) blocks dismissal by Back or an outside touch. Either button still
     * closes the dialog, because AlertDialog dismisses on a button press even when the listener is
     * null.
     */
    private fun displayError(error: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Sign up Failed")
        builder.setMessage(error)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, which ->
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    /**
     * Saves the user profile and then its token before navigating, so MainActivity can read both
     * from preferences.
     */
    private fun goToHomeScreen(user: UserModel) {
        preferencesManager.storeUser(user)
        preferencesManager.storeUserAccessToken(user.token)
        intent = Intent(this, MainActivity::class.java)
        // Clear activities above MainActivity if it is already in the back stack
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Finishing here keeps the signup screen out of the back stack, so Back from MainActivity
        // does not return to the form.
        finish()
    }

    /**
     * The service is disposed only after super.onDestroy, once the activity is being torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        service.dispose()
    }
}
