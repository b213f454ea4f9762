/*
 * Shows the user's favourite apps in a grid and lets the user drop them from it. onCreate sets up
 * the toolbar and starts fetchFavourites, which loads the apps list through the injected Gateway
 * and ServerService and passes the complete list to showFavourites. showFavourites keeps only
 * items marked favorited and builds a CategoryAdapter whose listener sends add and remove taps to
 * the matching server calls. Both calls end in updateFavouriteStatus, which edits the adapter's
 * list in place rather than reloading it. Every request shows the progress bar, hides it in both
 * callbacks, and reports failures in a dialog.
 */
package com.android.touchit.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.PreferencesManager
import com.android.touchit.log.AppLogger
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.retrofit.AppFavourite
import com.android.touchit.retrofit.AppsCollectionModel
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import javax.inject.Inject

class WishListActivity : BaseActivity() {

    @Inject
    lateinit var context: Context
    @Inject
    lateinit var preferencesManager: PreferencesManager
    @Inject
    lateinit var service: ServerService
    @Inject
    lateinit var gateway: Gateway
    /**
     * Sent with each apps-list request; read once, when the activity object is created.
     */
    var sdkVersion = Build.VERSION.SDK_INT

    /**
     * Each view is looked up on first read, not at construction; the first reads happen in
     * onCreate after super.onCreate has run.
     */
    private val navIcon by bind<ImageView>(R.id.navigation_icon)
    private val progressBar by bind<ProgressBar>(R.id.progress_bar)
    private val toolBar by bind<Toolbar>(R.id.toolbar)
    private val gridView by bind<ExpandableHeightGridView>(R.id.grid_view)

    /**
     * Wraps findViewById in a lazy holder, so each view is found once and then cached.
     */
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> {
        return unsafeLazy { findViewById<T>(idRes) }
    }

    /**
     * NONE skips locking, which holds only while every access stays on one thread, here the main
     * thread.
     */
    private fun <T> unsafeLazy(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wishlist
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        navIcon.visibility = View.GONE
        // Runs once per creation of the activity; nothing here reloads the list when the user
        // returns to the screen.
        fetchFavourites()
        findViewById<ImageView>(R.id.app_logo).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.app_logo)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The logo goes to MainActivity and finishes this screen rather than
                        // keeping it underneath.
                        startActivity(Intent(this@WishListActivity, MainActivity::class.java))
                        finish()
                    }
                })
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * The first request asks for 30 apps from 0; when the server holds more, one more request
     * asks for all of them. Favourites are then picked from that response.
     */
    private fun fetchFavourites(limit: Int = 30) {
        showProgress()
        service.serviceCall(gateway.fetchAppsList("Token " + preferencesManager.getUserAccessToken(),
                limit, 0, sdkVersion), object : ServiceCallback<AppsCollectionModel> {
            override fun onSuccess(response: AppsCollectionModel) {
                hideProgress()
                AppLogger.d("fetchCatagories", "success")
                // A null count counts as zero and goes straight to display. Example: with limit 30
                // and appsCount 75, a second request asks for 75. Its reply gives 75 > 75 false,
                // so that list is shown. If the count has grown again by then, another request
                // follows.
                val count = response.appsCount ?: 0
                if (count > limit) fetchFavourites(count)
                else showFavourites(ArrayList(response.apps))
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                hideProgress()
                AppLogger.d("fetchCatagories", "failure")
                displayError(error)
            }
        })
    }

    private fun displayError(error: String) {
        // Both buttons close the dialog, and because it is cancelable, back and outside taps close
        // it too.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(error)
        builder.setCancelable(true)
        builder.setPositiveButton("OK", { dialog, which -> dialog.dismiss() })
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        service.dispose()
    }

    fun showFavourites(selectedApps: ArrayList<AppDetailsModel>) {
        val favourites = selectedApps.filter {
            it.favorited
        }

        // With no favourites the grid is hidden and no adapter is attached, so any adapter set by
        // an earlier call stays in place.
        if (favourites.isEmpty()) {
            gridView.visibility = View.GONE
            return
        }
        gridView.visibility = View.VISIBLE
        // The listener forwards taps to this activity's methods, passing the tapped position along
        // with the package id.
        val adapter = CategoryAdapter(this, false, favourites, object : CategoryAdapter.Listener {
            override fun removeFromWishList(appPackageId: String, position: Int) {
                this@WishListActivity.removeFromWishList(appPackageId, position)
            }

            override fun addToWishList(appPackageId: String, position: Int) {
                this@WishListActivity.addToWishList(appPackageId, position)
            }

            override fun downloadApk(appPackageId: String, appTitle: String, tv: TextView?) {
            }
        }, false)
        gridView.adapter = adapter
        gridView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(this@WishListActivity, AppDetailsActivity::class.java)
                // The item is read from the adapter when it is clicked, not from the favourites
                // list captured above.
                intent.putExtra(AppDetailsActivity.PACKAGE_NAME, (gridView.adapter?.getItem(position) as AppDetailsModel).appId)
                startActivity(intent)
            }
        })
    }

    fun addToWishList(appPackageId: String, index: Int) {
        showProgress()
        // Uses the same "Token " header form as the list request; the callbacks match
        // removeFromWishList, and only the gateway call differs.
        service.serviceCall(gateway.addToWishList("Token " +
                preferencesManager.getUserAccessToken(), appPackageId, mapOf()), object : ServiceCallback<AppFavourite> {
            override fun onSuccess(response: AppFavourite) {
                hideProgress()
                AppLogger.d("fetchApplist", "success")
                updateFavouriteStatus(appPackageId, response.app, index)
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                AppLogger.d("fetchApplist", "failure")
                hideProgress()
                displayError(error)
            }
        })
    }

    /**
     * Add and remove both end here, and either way the app's item is dropped. It is looked up by
     * appId, as an earlier reply may have moved it from the index captured at the request.
     */
    fun updateFavouriteStatus(appId: String, app: AppDetailsModel, index: Int) {
        // In this file the method is reached only from the adapter's listener callbacks, so the
        // cast finds the CategoryAdapter set in showFavourites.
        val categoryAdapter = gridView.adapter as CategoryAdapter
        val position = categoryAdapter.appDetailsList.indexOfFirst { it.appId == appId }
        // A miss (-1) means the item is already gone, and the list is left unchanged.
        if (position >= 0) categoryAdapter.removeItem(position)
    }

    fun removeFromWishList(appPackageId: String, index: Int) {
        showProgress()
        service.serviceCall(gateway.removeFromWishList("Token " +
                preferencesManager.getUserAccessToken(), appPackageId), object : ServiceCallback<AppFavourite> {
            override fun onSuccess(response: AppFavourite) {
                hideProgress()
                AppLogger.d("fetchApplist", "success")
                updateFavouriteStatus(appPackageId, response.app, index)
            }

            override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                AppLogger.d("fetchApplist", "failure")
                hideProgress()
                displayError(error)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation is treated as back, returning to whichever screen opened this one.
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }
}
