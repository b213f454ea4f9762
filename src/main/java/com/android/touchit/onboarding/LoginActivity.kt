/*
 * Drives the login screen. It checks the email and password fields, sends a login request through
 * the injected gateway and service, and on success stores the user and token and opens
 * MainActivity. On failure it shows an error dialog. Two spannable texts act as links: one goes to
 * SignupActivity, and one opens a dialog that sends a password reset request. Views are found
 * lazily the first time they are read, which happens in the init methods after super.onCreate.
 */
package com.android.touchit.onboarding

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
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
import com.android.touchit.retrofit.LoginRequest
import com.android.touchit.retrofit.PasswordResetRequest
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.retrofit.UserModel
import com.android.touchit.retrofit.UserWrapperDto

import javax.inject.Inject

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class LoginActivity : BaseActivity() {

    /**
     * Only setDialog writes this field. resetPassword's callbacks read it through getDialog and
     * cancel it if it is set.
     */
    private var dialog: Dialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    @Inject lateinit var preferencesManager: PreferencesManager
    @Inject lateinit var gateway: Gateway
    @Inject
    lateinit var service: ServerService

    /**
     * The Lazy calls findViewById on first access. Reading a property before the view hierarchy
     * exists would look it up too early.
     */
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> = unsafeLazy { findViewById<T>(idRes) }

    /**
     * NONE mode does no locking, so each bound property must be read from one thread only.
     */
    private fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    private val email: EditText by bind(R.id.email)
    private val password: EditText by bind(R.id.password)
    private val login_button: View by bind(R.id.signup_button)
    private val signup_link:TextView by bind(R.id.signin_link)
    private val forgot_password:TextView by bind(R.id.forgot_password)
    private val progress_bar:ProgressBar by bind(R.id.progress_bar)

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        initListeners()
        initForgotPassword()
        initCreateAccount()



    }

    private fun initCreateAccount() {
        val no_account ="Not registered?"
        val create ="Create an account!"
        val ssb = SpannableString("$no_account $create")
        // With these literals the prefix is 15 characters, so index_no_acc is 16, which includes
        // the space. The link is 18 characters, so index_create is 34, the full length. Gray
        // covers 0–16, and click plus colour cover 16–34.
        val index_no_acc = no_account.length+1
        val index_create = create.length+index_no_acc
        ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,R.color.dark_grey)),0,index_no_acc, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        ssb.setSpan(object :ClickableSpan(){
            override fun onClick(textView: View) {
                startActivity(Intent(this@LoginActivity,SignupActivity::class.java))
                finish()
            }
        },index_no_acc,index_create, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,R.color.button_bg_color)),index_no_acc,index_create, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        signup_link.text = ssb
        signup_link.movementMethod = LinkMovementMethod.getInstance()  //To make it clickable

    }

    private fun initListeners() {
        login_button.setOnClickListener {
            // The checks run in order and stop at the first failure, which is shown as a toast.
            // loginUser runs only when all of them pass. The email is sent untrimmed here, while
            // resetPassword gets a trimmed address.
            if(email.text.toString().length == 0){
                Toast.makeText(this, "Enter email address", Toast.LENGTH_SHORT).show()
            }else if(!isEmailValid(email.text.toString())){
                Toast.makeText(this, "Enter a valid email", Toast.LENGTH_SHORT).show()

            }else if(password.text.toString().length == 0){
                Toast.makeText(this, "Enter password", Toast.LENGTH_SHORT).show()
            }else{
                loginUser()
            }
        }
        signup_link.setOnClickListener {
        }
    }

    private fun loginUser() {
        // The bar stays visible until one of the two callbacks sets it back to INVISIBLE. Any new
        // callback path has to do the same.
        progress_bar.visibility =  View.VISIBLE
        // The credentials are wrapped in UserWrapperDto. The reply is a UserWrapperDto of
        // UserModel, and its user field goes to goToHomeScreen.
        val call =  gateway.loginUser(UserWrapperDto(LoginRequest(email.text.toString(), password.text.toString())))
        service.serviceCall(call, object : ServiceCallback<UserWrapperDto<UserModel>> {

            override fun onSuccess(response: UserWrapperDto<UserModel>) {
                progress_bar.visibility =  View.INVISIBLE
                AppLogger.d("login","success")
                goToHomeScreen(response.user)
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                progress_bar.visibility =  View.INVISIBLE
                AppLogger.d("login","failure")
                displayError(error)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service used by loginUser and resetPassword is disposed here when the activity is
        // destroyed.
        service.dispose()
    }

    /**
     * Because the dialog is not cancelable, only its buttons close it. OK dismisses explicitly,
     * and Cancel passes a null listener, which AlertDialog still dismisses on click.
     */
    private fun displayError(error:String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Login Failed")
        builder.setMessage(error)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialogInterface, which ->
            dialogInterface.dismiss()
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    /**
     * The user and token are stored before MainActivity starts, so they are already saved when it
     * launches. setIntent replaces this activity's intent, and the following lines read it back
     * through intent, so the flags land on the new one. CLEAR_TOP plus finish keeps the login
     * screen out of the back stack.
     */
    private fun goToHomeScreen(response: UserModel) {
        preferencesManager.storeUser(response)
        preferencesManager.storeUserAccessToken(response.token)
        setIntent(Intent(this@LoginActivity,
                MainActivity::class.java))
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    private fun initForgotPassword() {
        val forgot = getString(R.string.forgot_password)
        val reset = getString(R.string.reset_it)
        val complete_forgot_text ="$forgot $reset"

        val ssBuilder =SpannableString(complete_forgot_text)
        // As in initCreateAccount, the +1 counts the joining space. The click and colour span then
        // start at the reset text and end at the string's length, whatever the resource strings
        // contain.
        val index_forgot = forgot.length+1
        val index_reset = reset.length+index_forgot
        ssBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,R.color.dark_grey)),0,index_forgot, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        ssBuilder.setSpan(object :ClickableSpan(){
            override fun onClick(textView: View) {
                showPasswordResetDialog()

            }
        },index_forgot,index_reset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        ssBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,R.color.button_bg_color)),index_forgot,index_reset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        forgot_password.text = ssBuilder
        forgot_password.movementMethod = LinkMovementMethod.getInstance()  //To make it clickable
    }

    fun getDialog(): Dialog? {
        return dialog
    }

    fun setDialog(dialog: Dialog?) {
        this.dialog = dialog
    }

    /**
     * The dialog built here is local and is not passed to setDialog.
     */
    private fun showPasswordResetDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.password_reset_dialog)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val email = dialog.findViewById<View>(R.id.email) as EditText
        //Submit button
        val button_submit = dialog.findViewById<View>(R.id.reset_button) as View
        // On a valid email the request starts and this dialog is cancelled at once, without
        // waiting for the reply. The reply only produces a toast.
        button_submit.setOnClickListener() {
            if (email.text.toString().length == 0) {
                Toast.makeText(this, "Enter email", Toast.LENGTH_LONG).show()
            } else if (isEmailValid(email.text.toString()) == false) {
                Toast.makeText(this, "Enter valid email", Toast.LENGTH_LONG).show()
            } else {
                resetPassword(email.text.toString().trim())
                dialog.cancel()
            }
        }
        dialog.show()
    }

    /**
     * The response type is PasswordResetRequest itself. Both callbacks cancel getDialog() if one
     * is set. The failure toast is the same whatever the error, status or code arguments hold.
     */
    fun resetPassword(email: String) {
        service.serviceCall(gateway.resetPassword(PasswordResetRequest(email)), object : ServiceCallback<PasswordResetRequest> {
            override fun onSuccess(response: PasswordResetRequest) {
                getDialog()?.cancel()
                Toast.makeText(this@LoginActivity, "Password reset link sent to your email, please check", Toast.LENGTH_LONG).show()
                AppLogger.d("resetPassword", "success")
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                Toast.makeText(this@LoginActivity, "Email is not valid. Please enter valid Email.", Toast.LENGTH_LONG).show()
                AppLogger.d("resetPassword", "failure")
                getDialog()?.cancel()
            }
        })
    }

}
