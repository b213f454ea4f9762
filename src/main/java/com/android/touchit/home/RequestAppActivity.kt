/*
 * Screen where a signed-in user asks the server to add an app by sending their email, the app name
 * and a description. The injection step fills in the service, gateway and preferences, and the
 * views are looked up lazily on first use, which happens in onCreate after super.onCreate. Tapping
 * the update button shows the progress bar, builds a gateway call that carries the stored access
 * token, and hands it to ServerService. Its callback hides the bar and then shows either a success
 * toast or an error dialog. The service is disposed when the activity is destroyed.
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
import android.widget.Toast
import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.PreferencesManager
import com.android.touchit.log.AppLogger
import com.android.touchit.retrofit.AppsCollectionModel
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.RequestAppDto
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.retrofit.UserWrapperDto
import javax.inject.Inject
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

class RequestAppActivity : BaseActivity() {

    @Inject lateinit var service: ServerService

    @Inject lateinit var context: Context

    @Inject lateinit var gateway: Gateway

    @Inject lateinit var preferencesManager: PreferencesManager

    override fun getLayoutId(): Int = R.layout.activity_request_app

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    /**
     * Each delegate calls findViewById once, on its first read, and keeps the result for later
     * reads.
     */
    private val progressBar by bind<ProgressBar>(R.id.progress_bar)
    private val navIcon by bind<ImageView>(R.id.navigation_icon)
    private val app_logo by bind<ImageView>(R.id.app_logo)
    private val toolBar by bind<Toolbar>(R.id.toolbar_layout)
    private val email by bind<EditText>(R.id.email)
    private val appName by bind<EditText>(R.id.appName)
    private val description by bind<EditText>(R.id.description)
    private val update by bind<Button>(R.id.update)

    // Looks the view up on first access instead of at construction time
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> {
        return unsafeLazy { findViewById<T>(idRes) }
    }

    /**
     * NONE mode does no locking, so the first read of each view is expected to come from one
     * thread, here the UI thread.
     */
    private fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The back arrow comes from the action bar's home-as-up button, which
        // onOptionsItemSelected handles, so the layout's own navigation icon is hidden.
        navIcon.visibility = View.GONE

        update.setOnClickListener {
            requestApp()
        }
        app_logo.visibility = View.VISIBLE
        app_logo.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            // finish removes this screen, so pressing back from MainActivity does not return here.
            finish()
        }
        // If no user is stored, setText(null) leaves the field empty.
        email.setText(preferencesManager.getUser()?.email)
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs after the superclass teardown, and the service is not used after this point.
        service.dispose()
    }

    private fun requestApp() {

        showProgress()

        // The header is "Token " followed by the stored token, so a token abc gives "Token abc".
        // The three fields are sent exactly as typed, and blank fields are sent as empty strings.
        val call = gateway.requestApp(
            "Token " + preferencesManager.getUserAccessToken(),
            RequestAppDto(
                email.text.toString(),
                appName.text.toString(),
                description.text.toString()
            )
        )

        // Both callbacks hide the progress bar, so it never stays visible whatever the outcome.
        // The form is not cleared after a success.
        service.serviceCall(call, object : ServiceCallback<UserWrapperDto<AppsCollectionModel>> {
            override fun onSuccess(response: UserWrapperDto<AppsCollectionModel>) {
                hideProgress()
                AppLogger.d("fetchCatagories", "success")
                Toast.makeText(
                    this@RequestAppActivity, "Application Request sent to admin successfully",
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                hideProgress()
                AppLogger.d("fetchCatagories", "failure")
                // Only the message text is shown; the status code and the error code string are
                // not used.
                displayError(error)
            }
    })
    }

    private fun displayError(error: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("App Request Failed")
        builder.setMessage(error)
        // Because the dialog cannot be cancelled, the user must press OK or Cancel, and either
        // button closes it.
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, which ->
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home behaves exactly like the system back press.
                super@RequestAppActivity.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
