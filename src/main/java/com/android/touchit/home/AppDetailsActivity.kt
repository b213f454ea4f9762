/*
 * Shows one store app's details, fetched for the package name carried in the launching intent, and
 * lets the user download, update or open that app and add it to or remove it from their wish list.
 * onCreate sets up the toolbar, sends the details request and registers three broadcast receivers.
 * A successful response fills the views and stores the model in mAppDetails, which the download
 * path and the receivers read later. A download click goes through checkPermissions, sometimes
 * with a runtime permission round trip, and then downloadApk starts DownloadApkService. Broadcasts
 * for progress, failure and completion come back through the inner receivers, which switch the
 * download button for a status line, and onDestroy unregisters them.
 */
package com.android.touchit.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.db.Installed
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.AppUtility
import com.android.touchit.global.PreferencesManager
import com.android.touchit.log.AppLogger
import com.android.touchit.retrofit.AppDetails
import com.android.touchit.retrofit.AppDetailsWrapper
import com.android.touchit.retrofit.AppFavourite
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.utils.Utils
import com.orm.query.Condition
import com.orm.query.Select

import javax.inject.Inject

class AppDetailsActivity : BaseActivity() {

    /**
     * Wraps findViewById in a lazy value, so the lookup runs on first access and not at
     * construction. That matters because the activity has no layout yet when its properties are
     * initialised; the view properties below are first read in onCreate, after super.onCreate.
     */
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> {
        return unsafeLazy { findViewById<T>(idRes) }
    }

    /**
     * LazyThreadSafetyMode.NONE does no locking, so these view delegates are meant to be first
     * read from a single thread.
     */
    private fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    override fun getLayoutId(): Int {
        return R.layout.activity_app_details
    }

    override fun injectComponent(activityComponent: ActivityComponent) {


        activityComponent.inject(this)
    }

    companion object {
        /**
         * Intent extra key whose string value is sent as the package name in the details request.
         */
        const val PACKAGE_NAME = "PACKAGE_NAME"
    }

    private val navIcon: ImageView by bind(R.id.navigation_icon)
    private val dLayout: DrawerLayout by bind(R.id.drawer_layout)
    private val progressBar: ProgressBar by bind(R.id.progress_bar)
    private val navView: SlidingMenuHeader by bind(R.id.navigation)
    private val toolBar: Toolbar by bind(R.id.toolbar)
    private val appIcon: ImageView by bind(R.id.app_icon)
    private val appTitle: TextView by bind(R.id.app_title)
    private val appDescription: TextView by bind(R.id.app_description)
    private val app_summary: TextView by bind(R.id.app_summary)
    private val downloadCount: TextView by bind(R.id.app_downloads_count)
    private val downloadButton: TextView by bind(R.id.download_btn)
    private val cancelDownload: TextView by bind(R.id.cancel_download)
    private val downloadStatus: TextView by bind(R.id.download_status)
    private val ratingBar: RatingBar by bind(R.id.ratingBar)
    private val wishlistLayout: LinearLayout by bind(R.id.add_to_wishlist_layout)
    private val screenShotLayout: LinearLayout by bind(R.id.screen_shot_layout)
    private val imgZoomLayout: LinearLayout by bind(R.id.img_zoom_layout)
    private val screenShotZoom: ImageView by bind(R.id.screen_shot_zoom)

    @Inject
    lateinit var service: ServerService

    @Inject
    lateinit var gateway: Gateway
    @Inject
    lateinit var context: Context
    @Inject
    lateinit var preferencesManager: PreferencesManager

    /**
     * Set only in showAppDetails. downloadApk reads it without a check, which holds because the
     * download button gets its listener only inside showAppDetails. The receivers go through
     * isThisApp, which tests isInitialized first.
     */
    lateinit var mAppDetails: AppDetails

    /**
     * Assigned only when downloadApk finds a network. The cancel button checks isInitialized, so
     * cancelling before any download has started does nothing.
     */
    lateinit var downloadServiceIntent: Intent

    val WRITE_STORAGE_PERMISSION: String = Manifest.permission.WRITE_EXTERNAL_STORAGE
    val READ_EXTERNAL_STORAGE: String = Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request made
     * in checkPermissions.
     */
    val PERMISSION_REQUEST_CODE: Int = 1000


    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so each
     * register call has a matching unregister.
     */
    val mApkDownloadingReceiver = ApkDownloadingReceiver()
    val mApkDownloadFailedReceiver = ApkDownloadFailedReceiver()
    val mApkDownloadCompleteReceiver = ApkDownloadCompleteReceiver()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation icon is hidden and the app logo is shown instead. Tapping the logo opens
        // MainActivity and finishes this screen.
        navIcon.visibility = View.GONE
        findViewById<ImageView>(R.id.app_logo).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.app_logo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@AppDetailsActivity, MainActivity::class.java))
                finish()
            }
        })
        // The details request is sent before the receivers are registered. Any download broadcast
        // that arrives before the response is dropped by isThisApp.
        getAppDetails()
        bindBroadCastReceivers()

    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * Shows the spinner, then asks the gateway for the app's details. On failure the spinner is
     * hidden and the failure is logged, so the views stay empty and the download button gets no
     * listener.
     */
    private fun getAppDetails() {
        showProgress()
        val accessToken = "Token " + preferencesManager.getUserAccessToken()
        // getStringExtra returns null when the launching intent has no PACKAGE_NAME extra.
        val packageName = intent.getStringExtra(PACKAGE_NAME)
        service.serviceCall(gateway.getAppDetails(accessToken, packageName),
                object : ServiceCallback<AppDetailsWrapper<AppDetails>> {
                    override fun onSuccess(response: AppDetailsWrapper<AppDetails>) {
                        hideProgress()
                        AppLogger.d("fetchCatagories", "success")
                        showAppDetails(response.app)
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        hideProgress()
                        AppLogger.d("fetchCatagories", "failure")

                    }
                })
    }

    /**
     * Chooses the request from the current flag. For example, isFavourite true sends
     * removeFromWishList, and false sends addToWishList.
     */
    fun toggleWishList(isFavourite: Boolean, app: AppDetails) {
        if (isFavourite) {
            removeFromWishList(app)
        } else
            addToWishList(app)
    }

    /**
     * Sends an empty field map along with the app id. On success the server's favorited value is
     * copied onto the model, and the label follows it. On failure the error text appears in a
     * dialog.
     */
    fun addToWishList(appPackage: AppDetails) {
        showProgress()
        val accessToken = "Token " + preferencesManager.getUserAccessToken()
        service.serviceCall(gateway.addToWishList(accessToken, appPackage.appId, emptyMap<String, String>()),
                object : ServiceCallback<AppFavourite> {
                    override fun onSuccess(response: AppFavourite) {
                        hideProgress()
                        // This writes to the same AppDetails object that the wishlist click
                        // listener reads, so the next tap sends the opposite request.
                        appPackage.favorited = response.app.favorited
                        showFavText(response.app.favorited)
                        AppLogger.d("fetchApplist", "success")
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        AppLogger.d("fetchApplist", "failure")
                        hideProgress()
                        displayError(error)
                    }
                })
    }

    /**
     * The dialog is not cancelable, so it closes only through OK or Cancel. An AlertDialog button
     * with a null listener still dismisses it.
     */
    private fun displayError(error: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(error)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    /**
     * Same flow as addToWishList, but a failure only hides the spinner and logs; it shows no
     * dialog, and the model and label stay as they were.
     */
    private fun removeFromWishList(appPackage: AppDetails) {
        showProgress()
        val accessToken = "Token " + preferencesManager.getUserAccessToken()
        service.serviceCall(gateway.removeFromWishList(accessToken, appPackage.appId),
                object : ServiceCallback<AppFavourite> {
                    override fun onSuccess(response: AppFavourite) {
                        hideProgress()
                        appPackage.favorited = response.app.favorited
                        showFavText(response.app.favorited)
                        AppLogger.d("fetchApplist", "success")
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        AppLogger.d("fetchApplist", "failure")
                        hideProgress()
                    }
                })
    }

    /**
     * Stores the model, fills the text, rating and icon views, then picks the download button's
     * label and action. If the app is not installed, the button reads Download. If it is installed
     * with no Installed record, the installed version is compared with the server's version. If it
     * is installed with records, the last record's stamp is compared with updatedAt. A match means
     * Open and a mismatch means Update. Update and Download both go through checkPermissions.
     */
    private fun showAppDetails(detailsModel: AppDetails) {
        mAppDetails = detailsModel
        val iconUrl = "http://api.store-host.example/apps/" + detailsModel.appId + "/icon.png"
        AppUtility.downloadImageWithoutCircle(this, R.drawable.touch_it_web, iconUrl, appIcon)
        appTitle.text = detailsModel.title
        app_summary.text = detailsModel.summary
        appDescription.text = detailsModel.description
        // score is converted to Float because RatingBar takes a float rating.
        ratingBar.rating = detailsModel.score.toFloat()
        downloadCount.text = detailsModel.installs

        if (Utils.getInstalledApp(context, detailsModel.appId)) { // app already installed
            // Installed rows are matched on their appid column. These rows are written by
            // ApkDownloadCompleteReceiver when a download finishes.
            val installedRecords = Select.from(Installed::class.java)
                    .where(Condition.prop("appid").eq(detailsModel.appId)).list()
            if (installedRecords.size == 0) { //application not installed via our server
                // The version check is plain equality. For example, an installed version "2"
                // against a server version "3" gives Update App, and any difference counts the
                // same way.
                if (Utils.getVersionOfApp(context, detailsModel.appId) == detailsModel.version) {
                    downloadButton.text = context.getString(R.string.open_app)
                    downloadButton.setOnClickListener {
                        context.startActivity(
                                Utils.getIntentPath(
                                        context,
                                        detailsModel.appId
                                )
                        )
                    }

                } else {
                    downloadButton.text = "Update App"
                    downloadButton.setOnClickListener {
                        checkPermissions()
                    }
                }
            } else {
                // The record's installed field holds the updatedAt value saved when the download
                // completed. Equality therefore means the last download here matches the server's
                // current release; for example, a stamp A against an updatedAt B gives Update App.
                if (installedRecords.last().installed == detailsModel.updatedAt) {
                    downloadButton.text = context.getString(R.string.open_app)
                    downloadButton.setOnClickListener {
                        context.startActivity(
                                Utils.getIntentPath(
                                        context,
                                        detailsModel.appId
                                )
                        )
                    }
                } else {
                    downloadButton.text = "Update App"
                    downloadButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            checkPermissions()
                        }
                    })
                }
            }
        } else {
            downloadButton.text = context.getString(R.string.download_app)
            downloadButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    checkPermissions()
                }
            })
        }

        // Stops the download service only if this activity started one, which is when
        // downloadServiceIntent has been set.
        cancelDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::downloadServiceIntent.isInitialized)
                    stopService(downloadServiceIntent);
            }
        })

        showFavText(detailsModel.favorited);

        // The lambda reads detailsModel.favorited at click time, not when the listener is set, so
        // it sees the value updated by the last wishlist response.
        wishlistLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleWishList(detailsModel.favorited, detailsModel)
            }
        })


        // Adds one thumbnail for each entry in detailsModel.files.
        showScreenShots(detailsModel)


    }

    /**
     * A true flag gives the remove-from-wish-list label, and false gives the add label.
     */
    private fun showFavText(isFavourite: Boolean) {
        findViewById<TextView>(R.id.fav_text)
                .text =
                if (isFavourite) getString(R.string.remove_from_wish_list) else getString(R.string.add_to_wish_list)
    }

    private fun showScreenShots(detailsModel: AppDetails) {
        // Each file's title is used as the image path under the app's folder on the host.
        for (model in detailsModel.files) {
            showImage(model.title, detailsModel.appId);
        }
    }

    /**
     * Adds a thumbnail to the screenshot strip and then loads the remote image into it. The
     * placeholder drawable is set first, so the view has something to show before the load
     * replaces it.
     */
    private fun showImage(imagePath: String, appId: String) {
        val imageView = ImageView(this)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.marginStart = resources.getDimension(R.dimen.screen_shot_imgae_margin_start).toInt()
        // Both margins use the same start-margin dimension, so every thumbnail has equal space on
        // each side.
        params.marginEnd = resources.getDimension(R.dimen.screen_shot_imgae_margin_start).toInt()
        imageView.layoutParams = params
        imageView.setImageResource(R.drawable.touch_it_web);

        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                imgZoomLayout.visibility = View.VISIBLE;
                // Copies whatever drawable the thumbnail holds at click time, which is the
                // placeholder if the load has not yet replaced it.
                screenShotZoom.setImageDrawable(imageView.drawable)

            }
        })

        // Every thumbnail sets this same listener again, and the last one set wins. Tapping the
        // zoomed view hides it.
        imgZoomLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                imgZoomLayout.visibility = View.GONE;
            }
        })

        screenShotLayout.addView(imageView)
        val appLink = "http://api.store-host.example/apps/$appId/$imagePath"
        AppUtility.downloadImageWithoutCircle(context, R.drawable.touch_it_web, appLink, imageView);

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts like the back button, and the event counts as handled.
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // For example, grantResults [GRANTED, DENIED] shows the toast, and the request repeats
            // only if a rationale should be shown for the write permission.
            PERMISSION_REQUEST_CODE ->
                // An empty result is a dismissed request; after a denial it asks again only while
                // Android would still show the dialog
                if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    Toast.makeText(this, "storage permission is mandatory to proceed the process", Toast.LENGTH_LONG).show()
                    if (grantResults.isNotEmpty() && ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_STORAGE_PERMISSION)) checkPermissions()
                } else {
                    // Every requested permission was granted, so the download starts straight
                    // away.
                    downloadApk()
                }
        }
    }

    /**
     * If both storage permissions are already held, the download starts directly. Otherwise both
     * are requested together, and the answer arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE.
     */
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, WRITE_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadApk();
        } else {
            val permission = arrayOf(READ_EXTERNAL_STORAGE, WRITE_STORAGE_PERMISSION)
            ActivityCompat.requestPermissions(this, permission, PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Starts DownloadApkService with the app id, the APK link, the from-server flag and the title
     * as extras. Without a network it does nothing and shows nothing.
     */
    private fun downloadApk() {
        var appIsFromServer = "0"
        if (AppUtility.isNetworkAvailable(context)) {
            downloadServiceIntent = Intent(this, DownloadApkService::class.java)
            // The APK sits in a folder named after the app id and the file carries the same name.
            // For an app id a.b, the path ends apps/a.b/a.b.apk.
            var link = "https://api.store-host.example/apps/" +
                    mAppDetails.appId + "/" +
                    mAppDetails.appId + ".apk"


            downloadServiceIntent.putExtra(Constants.COM_APP_ID, mAppDetails.appId)
            downloadServiceIntent.putExtra(Constants.COM_APP_LINK, link)
            // The flag is sent as the string "0", not as a boolean.
            downloadServiceIntent.putExtra(Constants.COM_APK_FROM_SERVER, appIsFromServer)
            downloadServiceIntent.putExtra(Constants.COM_APP_NAME, mAppDetails.title);
            startService(downloadServiceIntent)
        }

    }

    /**
     * Each receiver listens for exactly one download action. They are registered here and
     * unregistered in onDestroy.
     */
    private fun bindBroadCastReceivers() {
        registerReceiver(mApkDownloadingReceiver, IntentFilter(Constants.ACTION_DOWNLOADING_APK))

        registerReceiver(mApkDownloadFailedReceiver, IntentFilter(Constants.ACTION_DOWNLOADING_APK_FAILED))

        registerReceiver(mApkDownloadCompleteReceiver, IntentFilter(Constants.ACTION_DOWNLOADING_APK_COMPLETE))

    }

    /**
     * Disposes the service's outstanding calls and unregisters the three receivers registered in
     * bindBroadCastReceivers.
     */
    override fun onDestroy() {
        super.onDestroy()
        service.dispose()
        unregisterReceiver(mApkDownloadingReceiver);
        unregisterReceiver(mApkDownloadFailedReceiver);
        unregisterReceiver(mApkDownloadCompleteReceiver);
    }

    /**
     * Returns false until the details have loaded, and for broadcasts about any other app id. This
     * lets the receivers ignore downloads started for other apps.
     */
    private fun isThisApp(appId: String?) = ::mAppDetails.isInitialized && appId == mAppDetails.appId

    /**
     * On completion the install is recorded and the screen switches to the downloaded status, with
     * the cancel control still visible.
     */
    inner class ApkDownloadCompleteReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val appId = intent.getStringExtra(Constants.COM_APP_ID)
            if (!isThisApp(appId)) return
            // The install is recorded once its APK is here: the newest record is updated, or one
            // is added
            val installedRecord = Select.from(Installed::class.java)
                    .where(Condition.prop("appid").eq(appId)).list().lastOrNull() ?: Installed(appId, null)
            // This stamp is what showAppDetails compares against updatedAt the next time this
            // screen opens, and a match shows Open.
            installedRecord.installed = mAppDetails.updatedAt
            installedRecord.save()
            downloadButton.visibility = View.GONE
            cancelDownload.visibility = View.VISIBLE
            downloadStatus.visibility = View.VISIBLE
            downloadStatus.text = resources.getString(R.string.downloaded)
        }
    }

    /**
     * On failure the status line and the cancel control are hidden, and the download button comes
     * back so the user can retry.
     */
    inner class ApkDownloadFailedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val appId = intent.getStringExtra(Constants.COM_APP_ID)
            if (!isThisApp(appId)) return
            downloadStatus.visibility = View.GONE
            cancelDownload.visibility = View.GONE
            downloadButton.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the progress value from the broadcast, formatted into the downloading string, in place
     * of the download button.
     */
    inner class ApkDownloadingReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val appId = intent.getStringExtra(Constants.COM_APP_ID)
            if (!isThisApp(appId)) return
            // The percentage is read as a string extra and passed unchanged to String.format.
            val progress = intent.getStringExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE)

            downloadButton.visibility = View.GONE
            downloadStatus.visibility = View.VISIBLE
            cancelDownload.visibility = View.VISIBLE
            downloadStatus.text = String.format(resources.getString(R.string.downloading), progress)

        }
    }
}
