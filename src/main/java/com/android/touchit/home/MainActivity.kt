/*
 * Hosts the store's main screen: a five-page tab and pager layout whose fragments show app lists,
 * plus a navigation drawer, a search bar and a progress bar. onCreate wires up the drawer and
 * search, fetches the user, builds the tabs, loads the first page of apps for both the home and
 * recent pages, registers three download receivers and asks the server whether a newer build of
 * this app exists. Network calls go through the injected service and gateway, and each result is
 * routed to the fragment for a page index (0 home, 1 categories, 2 recent, 3 top downloads, 4 top
 * rated). A per-app APK download stores the app id, row view and page index in fields, starts
 * DownloadApkService, and updates that row from the broadcasts that come back. A self-update
 * downloads an APK with Volley, checks its package name and signatures against the installed app,
 * and only then hands it to the system installer.
 */
package com.android.touchit.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.AppUtility
import com.android.touchit.global.PreferencesManager
import com.android.touchit.log.AppLogger
import com.android.touchit.onboarding.LoginActivity
import com.android.touchit.retrofit.AppFavourite
import com.android.touchit.retrofit.AppsCollectionModel
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.retrofit.UserModel
import com.android.touchit.retrofit.UserWrapperDto
import com.android.touchit.retrofit.VersionModel
import com.android.touchit.utils.InputStreamVolleyRequest
import com.android.touchit.utils.VersionHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import javax.inject.Inject

import kotlin.LazyThreadSafetyMode

class MainActivity : BaseActivity(), ApkDownloadHelper.DownloadApkListener {

    /**
     * Set by activityComponent.inject in injectComponent; reading any of these lateinit fields
     * before that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var service: ServerService

    @Inject
    lateinit var gateway: Gateway

    @Inject
    lateinit var preferencesManager: PreferencesManager

    /**
     * Each view is looked up on first access rather than when the activity is constructed, so none
     * of these may be read before the activity's content view exists.
     */
    private val tabLayout: TabLayout by bind(R.id.tab_layout)
    private val view_pager: ViewPager by bind(R.id.view_pager)
    private val navIcon: ImageView by bind(R.id.navigation_icon)
    private val appLogo: ImageView by bind(R.id.logo_image)
    private val searchView: SearchView by bind(R.id.search_bar)
    private val dLayout: DrawerLayout by bind(R.id.drawer_layout)
    private val progressBar: ProgressBar by bind(R.id.progress_bar)
    private val navView: SlidingMenuHeader by bind(R.id.navigation)
    private val toolBar: Toolbar by bind(R.id.toolbar)

    // Looks the view up on first access
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> {
        return unsafeLazy { findViewById<T>(idRes) }
    }

    /**
     * LazyThreadSafetyMode.NONE skips locking, so these lazies must only be read from one thread;
     * here they are read from UI callbacks.
     */
    private fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    /**
     * Each fragment is created once, and the same instance is returned by AppsDataAdapter.getItem
     * and called by the routing methods below, so a call such as applySearchResults reaches the
     * fragment the pager was given.
     */
    val recentAppsFragment by lazy { RecentAppsFragment() }
    val homeFragment by lazy { HomeFragment() }
    val categoriesFragment by lazy { CategoriesFragment() }
    val topDownloadsFragment by lazy { TopDownloadsFragment() }
    val topRatedAppsFragment by lazy { TopRatedAppsFragment() }

    /**
     * Assigned in onCreate just before setTabs, which attaches it to the pager.
     */
    lateinit var pagerAdapter: AppsDataAdapter

    /**
     * Created in setTabs as the Categories tab's custom view; showCategories fills it later, so it
     * must only be called after setTabs.
     */
    private lateinit var categoriesSpinner: AppCompatSpinner
    /**
     * Page index of the most recently requested per-app download; the receivers use it to pick
     * which fragment to update.
     */
    private var fragmentPosition: Int = 0

    /**
     * Id and title of the latest requested download, kept so that a permission grant can retry it;
     * appId also filters the incoming download broadcasts.
     */
    private lateinit var appId: String
    private lateinit var appTitle: String

    /**
     * Blocking dialog shown while the self-update APK downloads; it is created in onCreate and
     * reused for every attempt.
     */
    internal lateinit var dialog: ProgressDialog
    private lateinit var downloadServiceIntent: Intent

    /**
     * Undoes the setup done in onCreate: releases the service, stops the self-update queue if one
     * was created, and unregisters the three receivers. These calls must stay paired with the
     * registerReceiver calls in onCreate, because unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    override fun onDestroy() {
        super.onDestroy()
        service.dispose()
        requestQueue?.stop()
        unregisterReceiver(mApkDownloadingReceiver)
        unregisterReceiver(mApkDownloadFailedReceiver)
        unregisterReceiver(mApkDownloadCompleteReceiver)
    }

    companion object {
        /**
         * Page count shared by the adapter and the pager's offscreen limit; it must equal the
         * number of tabs added in setTabs and the cases in getItem.
         */
        private const val NO_OF_PAGES = 5
    }

    private val WRITE_STORAGE_PERMISSION = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val READ_EXTERNAL_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * onRequestPermissionsResult never compares request codes, so this value only labels the
     * request.
     */
    private val PERMISSION_REQUEST_CODE = 1000

    /**
     * Created with the activity and registered in onCreate; each receiver calls isThisDownload
     * before touching the UI.
     */
    private val mApkDownloadingReceiver = ApkDownloadingReceiver()
    private val mApkDownloadFailedReceiver = ApkDownloadFailedReceiver()
    private val mApkDownloadCompleteReceiver = ApkDownloadCompleteReceiver()

    override fun getLayoutId() = R.layout.activity_main

    /**
     * Order matters: pagerAdapter must be assigned before setTabs attaches it to the pager, and
     * setTabs creates the categories spinner that showCategories fills later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inside with(navView), an unqualified findViewById resolves to the navigation view's own
        // member, so the drawer entries below are looked up in its view tree rather than in the
        // whole activity.
        with(navView) {
            setSupportActionBar(toolBar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            // setCancelable(false) keeps the dialog up until the Volley error listener or keepFile
            // dismisses it.
            dialog = ProgressDialog(this@MainActivity)
            dialog.setCancelable(false)
            toolBar.requestFocus()
            searchView.visibility = View.VISIBLE
            appLogo.visibility = View.VISIBLE
            // Each drawer entry closes the drawer and hides the keyboard before opening its
            // screen, so neither is still open when the user comes back.
            findViewById<TextView>(R.id.wishList).setOnClickListener {
                closeMenu()
                AppUtility.hideKeyboard(this@MainActivity, searchView)
                startActivity(Intent(this@MainActivity, WishListActivity::class.java))
            }
            findViewById<TextView>(R.id.settings).setOnClickListener {
                closeMenu()
                AppUtility.hideKeyboard(this@MainActivity, searchView)
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
            findViewById<TextView>(R.id.categories).setOnClickListener {
                closeMenu()
                AppUtility.hideKeyboard(this@MainActivity, searchView)
                startActivity(Intent(this@MainActivity, CategoriesActivity::class.java))
            }
            findViewById<ImageView>(R.id.settings_icon).setOnClickListener{
                closeMenu()
                AppUtility.hideKeyboard(this@MainActivity, searchView)
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
            // Logout clears the stored session and starts login with CLEAR_TASK and NEW_TASK, so
            // Back cannot return to this screen; finish() also ends this instance.
            findViewById<ImageView>(R.id.logout).setOnClickListener {
                preferencesManager.logoutUser()
                AppUtility.hideKeyboard(this@MainActivity, searchView)
                val i = Intent(this@MainActivity, LoginActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
                finish()
            }

            findViewById<TextView>(R.id.requestApp).setOnClickListener {
                closeMenu()
                AppUtility.hideKeyboard(this@MainActivity, searchView)
                val intent = Intent(this@MainActivity, RequestAppActivity::class.java)
                startActivity(intent)
            }
        }
        navIcon.setOnClickListener {
            AppUtility.hideKeyboard(this@MainActivity, searchView)
            dLayout.openDrawer(GravityCompat.START)
        }

        // Typing does not filter live. A change calls searchText only when the text has become
        // blank, passing on the now-empty query, and a full query is applied only on submit.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText.isNullOrBlank()) {
                    searchText(searchView.query?.toString())
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                searchText(query)
                return true
            }
        })
        fetchUserDetails()

        pagerAdapter = AppsDataAdapter(supportFragmentManager)
        setTabs()

        // Initial load: isForBoth=true initialises the fragments and fills both the home and
        // recent pages from a single request for 20 apps at offset 0.
        fetchApplist(true, true, 20, 0)
        // Each filter matches one download broadcast action, and the same variable is reused for
        // all three registrations.
        var filter = IntentFilter(Constants.ACTION_DOWNLOADING_APK)
        registerReceiver(mApkDownloadingReceiver, filter)
        filter = IntentFilter(Constants.ACTION_DOWNLOADING_APK_FAILED)
        registerReceiver(mApkDownloadFailedReceiver, filter)
        filter = IntentFilter(Constants.ACTION_DOWNLOADING_APK_COMPLETE)
        registerReceiver(mApkDownloadCompleteReceiver, filter)
        checkIfUpdateIsAvailable()
    }

    /**
     * Sent with every list request as the device API level.
     */
    var sdkVersion = Build.VERSION.SDK_INT
    /**
     * Stays true until the spinner's first onItemSelected. Android fires that call by itself once
     * an adapter is set, and it must not switch tabs.
     */
    var isFirst = true
    /**
     * Row view of the tracked download. Each checkPermissions call replaces it, so only the latest
     * download's row receives updates.
     */
    private var tv: TextView? = null


    /**
     * Reads the installed versionName and asks the server for its version. The update flow starts
     * only when compareVersions returns -1. A result of 0 or 1, which includes any unexpected
     * comparator value mapped to 0, shows the no-update toast, and a failed request is only
     * logged.
     */
    private fun checkIfUpdateIsAvailable() {
        val pInfo = packageManager.getPackageInfo(packageName,0)
        val versionName = pInfo.versionName
        service.serviceCall(
                gateway.versionOnServer(),
                object  : ServiceCallback<VersionModel> {
                    override fun onSuccess(response: VersionModel) {
                        if (compareVersions(versionName,response.version.toString())==0 ||
                                compareVersions(versionName,response.version.toString())==1 ) {
                            Toast.makeText(this@MainActivity, "No SampleCo AppStore Update Currently Available",
                                    Toast.LENGTH_LONG).show()
                        }else {
                            // The server has a newer version
                            checkForPermissions()
                        }
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        AppLogger.d("UserModel", "failure")
                    }
                }
        )
    }

    /**
     * Only onGranted is overridden, so the update download starts only after both storage
     * permissions are granted; a denial leaves everything as it was.
     */
    private fun checkForPermissions() {
        val permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        Permissions.check(this/*context*/, permissions, null /*rationale*/, null, object : PermissionHandler() {
            override fun onGranted() {
                downloadAPKForUpdate()
            }
        })

    }

    /**
     * Shows the blocking dialog, makes sure the TOUCHE directory and an empty Update.apk exist
     * under app-private filesDir, then GETs the APK bytes through a new Volley queue. The success
     * listener stores the bytes and calls keepFile, which writes and checks them; the error
     * listener logs the error and dismisses the dialog.
     */
    private fun downloadAPKForUpdate() {
        dialog.setMessage("Please Wait...");
        dialog.show()
        val dir = File(filesDir, "TOUCHE")
        val file = File(dir.absolutePath + "/Update.apk")
        if (!dir.exists()) {
            dir.mkdir();
            try {
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                e.printStackTrace();
            }
        }
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        val request = InputStreamVolleyRequest(Request.Method.GET, "http://api.sampleco.example/SampleCo_App_Store_v2.apk",
                Response.Listener { response ->
                    try {
                        // Kept in a field because keepFile takes no argument and writes whatever
                        // updateApkBytes holds.
                        updateApkBytes = response
                        if (response != null) {
                            Log.d(TAG, "onResponse");
                            keepFile();
                        }
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
                , Response.ErrorListener { error ->
            Log.e(TAG, "onErrorResponse: ", error);
            dialog.dismiss();
            error.printStackTrace();
        }, null);
        // Volley's DefaultRetryPolicy here means a 6000 ms initial timeout, one retry and a
        // backoff multiplier of 1.
        request.retryPolicy = DefaultRetryPolicy(6000, 1, 1f);
        // A new queue is created for each update attempt and kept in requestQueue so that
        // onDestroy can stop it.
        requestQueue = Volley.newRequestQueue(applicationContext, HurlStack())
        requestQueue?.add(request);
    }

    private var requestQueue: RequestQueue? = null
    /**
     * Body of the last self-update download, written to disk by keepFile.
     */
    private var updateApkBytes : ByteArray? = null
    private var TAG = MainActivity::class.java.simpleName

    /**
     * Writes updateApkBytes to TOUCHE/Update.apk in filesDir, recreating the directory and file if
     * needed. It then installs only if isSignedLikeThisApp accepts the file, and deletes the file
     * otherwise. An IOException while writing changes the toast to Download Failed, and the dialog
     * is dismissed on every path that returns normally.
     */
    private fun keepFile() {
        val dir = File(filesDir, "TOUCHE");
        if (!dir.exists()) {
            dir.mkdir();
            try {
                Thread.sleep(2000);
            } catch (e: InterruptedException) {
                e.printStackTrace();
            }
        }

        val file = File(dir.absolutePath + "/Update.apk");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (e: IOException) {
                e.printStackTrace();
            }
        }
        var message = "Download Completed"
        try {
            // use closes the stream even if write throws, and FileOutputStream opens without
            // append, so an older Update.apk is replaced completely.
            FileOutputStream(file).use { it.write(updateApkBytes) }
            if (isSignedLikeThisApp(file)) {
                installApk()
            } else {
                Log.e(TAG, "Downloaded update does not match the installed app")
                file.delete()
            }
        } catch (e: IOException) {
            e.printStackTrace();
            message = "Download Failed"
        }
        dialog.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts the archive only if it parses, declares this app's package name, and has a non-empty
     * signature set equal to the installed one. Signatures are compared as sets of toCharsString
     * values, so order and duplicates are ignored: archive [A, B] against installed [B, A] passes,
     * while [A, B] against [A] fails.
     */
    private fun isSignedLikeThisApp(apkFile: File): Boolean {
        @Suppress("DEPRECATION")
        val archiveInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
        if (archiveInfo.packageName != packageName) return false
        @Suppress("DEPRECATION")
        val installedInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archiveInfo.signatures ?: return false
        val installedSignatures = installedInfo.signatures ?: return false
        // An empty archive set is rejected on its own because two empty sets would compare equal.
        if (archiveSignatures.isEmpty()) return false
        return archiveSignatures.map { it.toCharsString() }.toSet() ==
                installedSignatures.map { it.toCharsString() }.toSet()
    }

    private fun installApk() {
        val intent: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val directory = File(filesDir, "TOUCHE")
            val apkFile = File(directory, "Update.apk")
            val contentUri = FileProvider.getUriForFile(this, "com.android.touchit.fileprovider", apkFile)
            intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            intent.data = contentUri
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(intent)
        } else {
            intent = Intent(Intent.ACTION_VIEW)
            // Same path that keepFile writes: filesDir/TOUCHE/Update.apk.
            val apkFile = File(filesDir, "TOUCHE/Update.apk")
            // Before N the installer opens the file itself: it may read it, only this app writes it
            apkFile.setReadable(true, false)
            // The directory also gets execute permission for everyone so the installer can reach
            // the file inside it.
            apkFile.parentFile.setExecutable(true, false)
            val uri = Uri.fromFile(apkFile.absoluteFile)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }



    /**
     * Narrows VersionHelper.compare to -1, 0 or 1. Any other result counts as 0, which
     * checkIfUpdateIsAvailable treats as no update; for example, a comparator result of 2 returns
     * 0, not 1.
     */
    fun compareVersions(current: String, server: String): Int {
        return when (VersionHelper.compare(current, server)) {
            -1 -> -1
            1 -> 1
            0 ->  0

            else -> 0
        }
    }

    /**
     * Gives the home, recent and categories fragments the service, gateway and current access
     * token. Both fetchApplist callbacks call this when isForBoth is set, so the fragments are
     * initialised even if the first load fails; the top downloads and top rated fragments are not
     * initialised here.
     */
    private fun initFragments() {
        homeFragment.init(service, gateway, preferencesManager.getUserAccessToken())
        recentAppsFragment.init(service, gateway, preferencesManager.getUserAccessToken())
        categoriesFragment.init(service, gateway, preferencesManager.getUserAccessToken())
    }

    private fun closeMenu() {
        dLayout.closeDrawers()
    }

    /**
     * Routes the query by pager index (0 home, 1 categories, 2 recent); on the top downloads and
     * top rated pages the query is ignored.
     */
    fun searchText(newText: String?) {
        when {
            view_pager.currentItem == 0 -> homeFragment.applySearchResults(newText)
            view_pager.currentItem == 1 -> categoriesFragment.applySearchResults(newText)
            view_pager.currentItem == 2 -> recentAppsFragment.applySearchResults(newText)
        }
    }

    /**
     * On success the user is stored before setUserData reads it back. On failure setUserData still
     * runs, so the drawer shows whatever user was stored earlier, or stays as it is if none was
     * stored.
     */
    private fun fetchUserDetails() {
        service.serviceCall(
                gateway.getUserDetails("Token ${preferencesManager.getUserAccessToken()}"),
                object : ServiceCallback<UserWrapperDto<UserModel>> {
                    override fun onSuccess(response: UserWrapperDto<UserModel>) {
                        AppLogger.d("UserModel", "success")
                        preferencesManager.storeUser(response.user)
                        setUserData()
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        AppLogger.d("UserModel", "failure")
                        setUserData()
                    }

                })

    }

    private fun setUserData() {
        val user = preferencesManager.getUser()
        user?.let {
            navView.setup(user.username,user.email, user.image)
        }
    }

    /**
     * Shared by the list and wishlist calls, whose callbacks call hideProgress on both success and
     * failure.
     */
    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    /**
     * Sends the add request with the user's token and an empty map, then passes the returned app
     * and the caller's row index to the fragment of the current page. The page is read when the
     * response arrives, not when the request is sent.
     */
    fun addToWishList(appPackageId: String, index: Int) {
        showProgress()
        service.serviceCall(gateway.addToWishList(
                "Token ${preferencesManager.getUserAccessToken()}", appPackageId, mapOf()
        ), object : ServiceCallback<AppFavourite> {
            override fun onSuccess(response: AppFavourite) {
                hideProgress()
                AppLogger.d("fetchApplist", "success")
                Toast.makeText(this@MainActivity, "Operation done", Toast.LENGTH_LONG).show()
                when {
                    view_pager.currentItem == 0 -> homeFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    view_pager.currentItem == 1 -> categoriesFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    view_pager.currentItem == 2 -> recentAppsFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    // Any page index of 4 or above goes to the top rated fragment.
                    view_pager.currentItem == 3 -> topDownloadsFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    else -> topRatedAppsFragment.updateFavouriteStatus(appPackageId, response.app, index)
                }
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                AppLogger.d("fetchApplist", "failure")
                hideProgress()
                displayError(error)
            }

        })
    }

    /**
     * Works like addToWishList, except that a failure shows a toast instead of the error dialog.
     */
    fun removeFromWishList(appPackageId: String, index: Int) {
        showProgress()
        service.serviceCall(gateway.removeFromWishList(
                "Token ${preferencesManager.getUserAccessToken()}", appPackageId
        ), object : ServiceCallback<AppFavourite> {
            override fun onSuccess(response: AppFavourite) {
                hideProgress()
                AppLogger.d("fetchApplist", "success")
                Toast.makeText(this@MainActivity, "Operation done", Toast.LENGTH_LONG).show()

                when {
                    view_pager.currentItem == 0 -> homeFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    view_pager.currentItem == 1 -> categoriesFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    view_pager.currentItem == 2 -> recentAppsFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    view_pager.currentItem == 3 -> topDownloadsFragment.updateFavouriteStatus(appPackageId, response.app, index)
                    else -> topRatedAppsFragment.updateFavouriteStatus(appPackageId, response.app, index)
                }
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                AppLogger.d("fetchApplist", "failure")
                Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
                hideProgress()

            }

        })
    }

    /**
     * With isForBoth set, the result goes to both the home and recent pages; otherwise isHome
     * picks one of them. limit and offSet are sent as they are, for example 20 and 40, and are
     * forwarded to showRecentApps so the fragment knows which slice arrived.
     */
    fun fetchApplist(isForBoth: Boolean, isHome: Boolean, limit: Int, offSet: Int) {
        showProgress()
        service.serviceCall(gateway.fetchAppsList(
                "Token ${preferencesManager.getUserAccessToken()}",
                limit,
                offSet,
                sdkVersion
        ), object : ServiceCallback<AppsCollectionModel> {
            override fun onSuccess(response: AppsCollectionModel) {
                hideProgress()
                if (isForBoth) initFragments()
                showRecentAppsList(isForBoth, isHome, response, limit, offSet)
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                hideProgress()
                if (isForBoth) initFragments()
                displayError(error)
            }

        })
    }

    /**
     * The dialog cannot be cancelled by tapping outside or pressing Back; it closes only through
     * OK or Cancel, and both dismiss it.
     */
    private fun displayError(error: String) {
        val builder = AlertDialog.Builder(this)

        builder.apply {
            setTitle("Error")
            setMessage(error)
            setCancelable(false)
            setPositiveButton("OK") { dialog, which ->
                dialog.dismiss()
            }
            setNegativeButton("Cancel", null)
        }
        builder.show()
    }

    /**
     * isForBoth takes precedence over isHome; for example, (false, false) updates only the recent
     * page.
     */
    private fun showRecentAppsList(isForBoth: Boolean, isHome: Boolean, appsCollectionModel: AppsCollectionModel?, limit: Int, offSet: Int) {
        when {
            isForBoth -> {
                homeFragment.showRecentApps(appsCollectionModel, limit, offSet)
                recentAppsFragment.showRecentApps(appsCollectionModel, limit, offSet)
            }
            isHome -> homeFragment.showRecentApps(appsCollectionModel, limit, offSet)
            else -> recentAppsFragment.showRecentApps(appsCollectionModel, limit, offSet)
        }
    }

    /**
     * Unlike fetchApplist, no progress bar is shown. The returned list is copied into an ArrayList
     * before it is handed to the top rated fragment, and a failure shows a toast.
     */
    fun fetchTopRated(limit: Int, offSet: Int) {
        service.serviceCall(gateway.fetchTopRatedApps(
                "Token ${preferencesManager.getUserAccessToken()}",
                limit,
                limit,
                offSet,
                sdkVersion
        ), object : ServiceCallback<AppsCollectionModel> {
            override fun onSuccess(response: AppsCollectionModel) {
                topRatedAppsFragment.showTopRatedApps(ArrayList(response.apps), limit, offSet)
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
            }

        })
    }

    /**
     * Follows the same pattern as fetchTopRated, delivering the result to the top downloads
     * fragment through showTopDownloads.
     */
    fun fetchTopDownloads(limit: Int, offSet: Int) {
        service.serviceCall(gateway.fetchTopDownloads(
                "Token ${preferencesManager.getUserAccessToken()}",
                limit,
                limit,
                offSet,
                sdkVersion
        ), object : ServiceCallback<AppsCollectionModel> {
            override fun onSuccess(response: AppsCollectionModel) {
                showTopDownloads(response, limit, offSet)
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
            }

        })
    }

    private fun showTopDownloads(apps: AppsCollectionModel, limit: Int, offSet: Int) {
        topDownloadsFragment.showTopDownloads(ArrayList(apps.apps), limit, offSet)
    }

    /**
     * Displays the category tags in a spinner at CATEGORIES position in Tab Layout.
     * Passes the selected category to [CategoriesFragment]
     */
    fun showCategories(tags: List<String>) {
        val categoriesAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, tags)
        categoriesSpinner.adapter = categoriesAdapter
        categoriesAdapter.setDropDownViewResource(R.layout.spinner_dropdown)
        categoriesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // isFirst swallows the spinner's automatic first selection; every later pick also
            // switches to the Categories tab at index 1.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isFirst) {
                    isFirst = false
                } else {
                    tabLayout.getTabAt(1)?.select()
                }

                // The selected view is relabelled so the tab always reads CATEGORIES rather than
                // the chosen tag; the cast expects spinner_item to inflate a TextView.
                with(view as TextView) {
                    text = "CATEGORIES"
                }

                categoriesFragment.onCategorySelected(tags[position])
            }
        }
    }

    /**
     * Adds five tabs in the same order as AppsDataAdapter.getItem. The Categories tab uses the
     * spinner as its custom view, seeded with a single CATEGORIES entry until showCategories
     * replaces its adapter.
     */
    private fun setTabs() {
        val categoryTab = tabLayout.newTab().setText("Categories")
        categoriesSpinner = AppCompatSpinner(this)
        val categoriesAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, listOf("CATEGORIES"))
        categoriesSpinner.adapter = categoriesAdapter
        categoriesAdapter.setDropDownViewResource(R.layout.spinner_dropdown)
        categoryTab.customView = categoriesSpinner
        tabLayout.addTab(tabLayout.newTab().setText("Home"))
        tabLayout.addTab(categoryTab)
        tabLayout.addTab(tabLayout.newTab().setText("Recent Apps"))
        tabLayout.addTab(tabLayout.newTab().setText("Top Downloads"))
        tabLayout.addTab(tabLayout.newTab().setText("Top Rated Apps"))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        view_pager.adapter = pagerAdapter
        // Tabs and pager are kept in step in both directions: a swipe selects the matching tab,
        // and a tab tap sets the pager item. Setting the item that is already shown does not fire
        // onPageSelected again, so the two listeners do not loop.
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                tabLayout.getTabAt(position)?.select()
            }

        })
        // With the limit equal to the page count, off-screen pages keep their fragments' views
        // instead of having them destroyed.
        view_pager.offscreenPageLimit = NO_OF_PAGES
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                view_pager.currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
        view_pager.currentItem = 0


    }

    /**
     * FragmentPagerAdapter calls getItem only for positions it has not yet added. Returning the
     * lazy instances keeps the pager and the routing methods on the same objects.
     */
    inner class AppsDataAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return NO_OF_PAGES
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> homeFragment
                1 -> categoriesFragment
                2 -> recentAppsFragment
                3 -> topDownloadsFragment
                else -> topRatedAppsFragment
            }
        }
    }

    /**
     * Hides the keyboard, then opens the details screen for the given package id.
     */
    fun showAppDetails(appId: String) {
        AppUtility.hideKeyboard(this@MainActivity, searchView)
        val intent = Intent(this, AppDetailsActivity::class.java)
        intent.putExtra(AppDetailsActivity.PACKAGE_NAME, appId)
        startActivity(intent)
    }

    /**
     * Entry point for fragments; the work happens in checkPermissions, which also records the
     * arguments for retries and for the receivers.
     */
    fun downloadApk(fragmentPosition: Int, appId: String, appTitle: String, tv: TextView?) {
        checkPermissions(appId, appTitle, tv, fragmentPosition)
    }

    /**
     * Retries with the values stored by the last checkPermissions call; appId is lateinit, so this
     * relies on checkPermissions having run first.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retry only once everything was granted, so a denial does not re-prompt endlessly
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            checkPermissions(appId, appTitle, tv, fragmentPosition)
        }
    }

    /**
     * The percentage arrives as a string and is inserted into R.string.downloading with
     * String.format.
     */
    override fun apkDownloading(fragmentPosition: Int, tv: TextView?, downloadPercentage: String) {
        val message =
                String.format(resources.getString(R.string.downloading), downloadPercentage)
        showFragmentDownload(fragmentPosition, tv, message)
    }

    override fun apkDownloadComplete(fragmentPosition: Int, tv: TextView?) {
        val message = getString(R.string.downloaded)
        showFragmentDownload(fragmentPosition, tv, message)
    }

    override fun apkDownloadFailed(fragmentPosition: Int, tv: TextView?) {
        val message = getString(R.string.download_app)
        showFragmentDownload(fragmentPosition, tv, message)
    }

    /**
     * Routes by the page the download was started from, not the page now showing; an index of 4 or
     * above goes to the top rated fragment.
     */
    private fun showFragmentDownload(fragmentPosition: Int, tv: TextView?, text: String) {
        when (fragmentPosition) {
            0 -> homeFragment.showDownloadStatus(text, tv)
            1 -> categoriesFragment.showDownloadStatus(text, tv)
            2 -> recentAppsFragment.showDownloadStatus(text, tv)
            3 -> topDownloadsFragment.showDownloadStatus(text, tv)
            else -> topRatedAppsFragment.showDownloadStatus(text, tv)
        }
    }

    /**
     * Stores the request in fields first, so both a later permission grant and the download
     * receivers can use it. It then downloads at once if both storage permissions are already
     * held, and otherwise asks for them.
     */
    private fun checkPermissions(appId: String, appTitle: String, tv: TextView?, fragmentPosition: Int) {
        this.appId = appId
        this.appTitle = appTitle
        this.fragmentPosition = fragmentPosition
        this.tv = tv
        if (ContextCompat.checkSelfPermission(this,
                        WRITE_STORAGE_PERMISSION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            downloadApk(appId, appTitle)
        } else
            ActivityCompat.requestPermissions(this, arrayOf(READ_EXTERNAL_STORAGE, WRITE_STORAGE_PERMISSION), PERMISSION_REQUEST_CODE)

    }

    /**
     * Does nothing when no network is available. Otherwise it builds the APK link from appId and
     * starts DownloadApkService with the id, link, name and source extras; progress comes back
     * through the broadcasts handled by the receivers below.
     */
    private fun downloadApk(appId: String, appTitle: String) {
        if (AppUtility.isNetworkAvailable(this)) {
            downloadServiceIntent = Intent(this, DownloadApkService::class.java)
            val appLink = "https://api.sampleco.example/apps/$appId/$appId.apk"
            downloadServiceIntent.putExtra(Constants.COM_APP_ID, appId)
            downloadServiceIntent.putExtra(Constants.COM_APP_LINK, appLink)
            downloadServiceIntent.putExtra(Constants.COM_APK_FROM_SERVER, "0")
            downloadServiceIntent.putExtra(Constants.COM_APP_NAME, appTitle)
            startService(downloadServiceIntent)
        }
    }

    /**
     * Drops broadcasts that arrive before any download was requested, while appId is still
     * uninitialised, and those for other apps. For example, a late progress broadcast for app A
     * that arrives after app B was requested is ignored.
     */
    private fun isThisDownload(intent: Intent) =
            ::appId.isInitialized && intent.getStringExtra(Constants.COM_APP_ID) == appId

    /**
     * Turns progress broadcasts into status text for the tracked row, using fragmentPosition and
     * tv as they are when the broadcast arrives.
     */
    inner class ApkDownloadingReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            if (!isThisDownload(intent)) return
            val downloadPercentage = intent.getStringExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE)
            apkDownloading(fragmentPosition, tv, downloadPercentage)

        }
    }

    /**
     * A failure broadcast for the tracked app resets that row to the download_app label.
     */
    inner class ApkDownloadFailedReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (!isThisDownload(intent)) return
            apkDownloadFailed(fragmentPosition, tv)

        }
    }

    /**
     * A completion broadcast for the tracked app sets that row to the downloaded label.
     */
    inner class ApkDownloadCompleteReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (!isThisDownload(intent)) return
            apkDownloadComplete(fragmentPosition, tv)

        }
    }
}
