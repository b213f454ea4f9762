/*
 * Shows a profile-settings screen whose name and email fields start from the stored user, and
 * sends the edited fields to the server when Update is pressed. Views are bound lazily through
 * bind and unsafeLazy, and the injected preferencesManager, service and gateway are filled by
 * injectComponent. updateProfile shows the progress bar, builds the request from the five text
 * fields and the stored token, then either stores the returned user and token or shows the error
 * in a dialog. Toolbar home and the logo both leave the screen.
 */
package com.android.touchit.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.PreferencesManager
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.retrofit.UserModel
import com.android.touchit.retrofit.UserUpdateRequest
import com.android.touchit.retrofit.UserWrapperDto

import javax.inject.Inject

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

class SettingsActivity : BaseActivity() {

    private val progressBar:ProgressBar by bind(R.id.progress_bar)
    private val navIcon:ImageView by bind(R.id.navigation_icon)
    private val app_logo:ImageView by bind(R.id.app_logo)
    @Inject
    lateinit var preferencesManager: PreferencesManager
    private val toolBar: Toolbar by bind(R.id.toolbar_layout)
    private val name: EditText by bind(R.id.name)
    private val email: EditText by bind(R.id.email)
    private val image: EditText by bind(R.id.pic)
    private val password: EditText by bind(R.id.password)
    private val shortBio: EditText by bind(R.id.short_bio)
    private val update: Button by bind(R.id.update)
    @Inject
    lateinit var service: ServerService
    @Inject
    lateinit var gateway: Gateway
    @Inject
    lateinit var context: Context

    // Looks the view up on first access instead of at construction time
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> {
        return unsafeLazy { findViewById<T>(idRes) }
    }

    private fun <T> unsafeLazy(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    override fun getLayoutId() = R.layout.activity_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the supportActionBar calls below, which would otherwise do nothing
        // through the null-safe call.
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which treats it as
        // Back.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        navIcon.visibility = View.GONE
        update.setOnClickListener {  updateProfile() }
        app_logo.visibility = View.VISIBLE
        // finish() closes this screen after opening MainActivity, so Back from there does not
        // return here.
        app_logo.setOnClickListener{
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // getUser() is read once per field; if no user is stored, both fields get null text.
        name.setText(preferencesManager.getUser()?.username)
        email.setText(preferencesManager.getUser()?.email)

    }

    fun showProgress(){
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress(){
        progressBar.visibility = View.GONE
    }
    override fun onDestroy() {
        super.onDestroy()
        service.dispose()
    }

    /**
     * The progress bar stays visible until one of the two callbacks hides it.
     */
    private fun updateProfile() {
        showProgress()
        // Every field is sent as typed, blank ones included, with the header built from the stored
        // token, e.g. "Token abc".
        service.serviceCall(
                gateway.updateProfile("Token ${preferencesManager.getUserAccessToken()}",
                        UserWrapperDto(UserUpdateRequest(image.text.toString(),name.text.toString(),
                                email.text.toString(),
                                shortBio.text.toString(),password.text.toString()))),
                object : ServiceCallback<UserWrapperDto<UserModel>> {
                    override fun onSuccess(success: UserWrapperDto<UserModel>) {
                        // The user and token returned by the update replace the stored ones, and
                        // later calls send the new token.
                        preferencesManager.storeUser(success.user)
                        preferencesManager.storeUserAccessToken(success.user.token)
                        hideProgress()
                        displayMessage("Profile Updated","Profile updated successfully")

                    }

                    // Only message reaches the user; statusCode and errorCodeString are not used.
                    override fun onFailure(message: String, statusCode: String, errorCodeString: String) {
                        hideProgress()
                        displayMessage("Profile Updated Failed", message)
                    }
                }
        )

    }


    private fun displayMessage(title:String ,message: String) {
        var builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // Back and outside taps cannot close the dialog, so OK is the only way out.
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, which ->
            dialog.dismiss()

        }
        builder.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
       return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
               // Returning true marks the home press as handled, so the superclass does not see
               // it.
               true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }
}
