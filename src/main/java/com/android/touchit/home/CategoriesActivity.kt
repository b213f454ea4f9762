/*
 * Shows a list of app categories from the server and, when one is tapped, replaces it with a grid
 * of that category's apps. Each request goes through service.serviceCall with a "Token " header
 * built from the stored access token. Its callback hides the progress bar and then either updates
 * views or shows an error dialog. The tapped category is kept in selectedCategory, which scopes
 * searches typed into the search view, and load more repeats the category request with a larger
 * limit. Back and the home button return from the grid to the category list before leaving.
 */
package com.android.touchit.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.PreferencesManager
import com.android.touchit.log.AppLogger
import com.android.touchit.retrofit.AppCatagories
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.retrofit.AppFavourite
import com.android.touchit.retrofit.AppsCollectionModel
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback

import javax.inject.Inject

class CategoriesActivity : BaseActivity() {
    /**
     * Keeps load more from stacking requests: set in showCategory and by the load more tap,
     * cleared by both of showCategory's callbacks.
     */
    var isInProgress: Boolean = false
    /**
     * Limit of the last category request that returned apps; load more adds 10 to it, so taps
     * request 20, then 30, then 40.
     */
    var limit: Int = 0
    /**
     * Offset stored from showCategory, which category taps call with 0; load more hands it back
     * unchanged.
     */
    var offSet: Int = 0

    /**
     * The lookup runs on first access, not at construction, so these view properties must not be
     * read before the layout is set.
     */
    fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> = unsafeLazy {
        findViewById<T>(idRes)
    }

    /**
     * NONE skips synchronization, so the delegates must only be read from one thread, here the UI
     * thread.
     */
    private fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    override fun getLayoutId(): Int = R.layout.activity_categories


    /**
     * Filled by injectComponent; reading any lateinit field before that throws.
     */
    @Inject
    lateinit var gateway: Gateway

    @Inject
    lateinit var service: ServerService

    @Inject
    lateinit var preferencesManager: PreferencesManager

    @Inject
    lateinit var context: Context


    private val navIcon: ImageView by bind(R.id.navigation_icon)

    private val progressBar: ProgressBar by bind(R.id.progress_bar)


    private val navView by bind<SlidingMenuHeader>(R.id.navigation)

    private val toolBar: Toolbar by bind(R.id.toolbar)

    private val searchView: SearchView by bind(R.id.search_bar)

    private val categoriesList: ListView by bind(R.id.categories_list)

    private val loadMore: TextView by bind(R.id.load_more)

    private val gridView: ExpandableHeightGridView by bind(R.id.grid_view)

    private val categoryScrollView: ScrollView by bind(R.id.category_details)

    /**
     * Sent with every category and search request.
     */
    var sdkVersion = Build.VERSION.SDK_INT
    /**
     * Stays empty until a category is tapped and is passed to search requests unchanged.
     */
    var selectedCategory: String = ""

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Categories"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The search bar appears only once a category grid is shown (showCategoryApps) and is
        // hidden again on back.
        searchView.visibility= View.GONE
        navIcon.visibility=View.GONE
        fetchCategories()
        initSearchView()
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    private fun fetchCategories() {
        showProgress()
        service.serviceCall(gateway.fetchAppsCatagories("Token " + preferencesManager.getUserAccessToken()),
                serviceCallback = object : ServiceCallback<AppCatagories> {
                    override fun onSuccess(response: AppCatagories) {
                        hideProgress()
                        AppLogger.d("fetchCatagories", "success")
                        // Each tag string is shown in the list_item TextView of a list_view_item
                        // row.
                        val adapter = ArrayAdapter<String>(this@CategoriesActivity,
                                R.layout.list_view_item, R.id.list_item, response.tags)
                        categoriesList.adapter = adapter
                        categoriesList.onItemClickListener = object : AdapterView.OnItemClickListener {
                            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // The position indexes response.tags, the same list the adapter
                                // was built from.
                                selectedCategory = response.tags[position]
                                // The first page of a category asks for 20 apps.
                                showCategory(response.tags[position], 20, 0)

                            }
                        }

                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        AppLogger.d("fetchCatagories", "failure")
                        hideProgress()
                        displayError(error)
                    }
                })
    }

    internal fun displayError(error: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(error)
        builder.setCancelable(true)
        // Both buttons only close the dialog; Cancel passes null, which still dismisses it.
        builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    internal fun showCategory(tagName: String, limit: Int, offset: Int) {
        showProgress()
        // Set here too, so a load more tap is ignored while a category tap's request is pending.
        isInProgress=true
        // The server gets the given limit and an offset of 0; the offset parameter is only passed
        // on to showCategoryApps.
        service.serviceCall(gateway.getCategorisedApps("Token " + preferencesManager.getUserAccessToken(), tagName, limit, 0, sdkVersion),
                serviceCallback = object : ServiceCallback<AppsCollectionModel> {
                    override fun onSuccess(response: AppsCollectionModel) {
                        isInProgress=false
                        hideProgress()
                        // The title is set before the empty check in showCategoryApps, so an empty
                        // result still relabels the page.
                        findViewById<TextView>(R.id.category_title).text = tagName
                        val selectedApps = ArrayList<AppDetailsModel>(response.apps)

                        showCategoryApps(tagName,selectedApps, limit, offset)
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        isInProgress=false
                        hideProgress()
                        // Load more comes back for a retry
                        loadMore.visibility = View.VISIBLE
                        displayError(error)
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        service.dispose()
    }

    fun showCategoryApps(tagName: String,apps: ArrayList<AppDetailsModel>, limit: Int, offSet: Int) {
        // An empty page keeps the previous grid and click listener, and a first one keeps the
        // category list shown. Load more stays hidden if a tap already hid it.
        if (apps.isEmpty()) {
            return
        }
        categoriesList.visibility = View.GONE
        searchView.visibility = View.VISIBLE
        this.limit = limit
        this.offSet = offSet
        setAdapter(apps)
        loadMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!isInProgress) {
                    loadMore.visibility = View.GONE
                    isInProgress = true
                    // Reads the fields at click time rather than the parameters, so each tap
                    // builds on the latest page. Clearing the button and setting the flag blocks a
                    // second tap. setAdapter shows the button again on success, and the failure
                    // callback does so on error.
                    showCategory(tagName, this@CategoriesActivity.limit + 10, this@CategoriesActivity.offSet)
                }

            }

        })

    }

    /**
     * Each call builds a new CategoryAdapter, so the grid holds only the latest response and
     * earlier items are replaced.
     */
    private fun setAdapter(selectedApps: ArrayList<AppDetailsModel>) {
        loadMore.visibility = View.VISIBLE
        categoryScrollView.visibility = View.VISIBLE
        gridView.visibility = View.VISIBLE
        gridView.setExpanded(true)
        // The listener forwards wish list actions with the cell's grid position, which the request
        // callbacks use to update that cell.
        gridView.adapter = CategoryAdapter(context, false, selectedApps, object : CategoryAdapter.Listener {
            override fun removeFromWishList(appPackageId: String, position: Int) {
                this@CategoriesActivity.removeFromWishList(appPackageId, position)
            }

            override fun addToWishList(appPackageId: String, position: Int) {
                this@CategoriesActivity.addToWishList(appPackageId, position)
            }

            override fun downloadApk(appPackageId: String, appTitle: String, progress: TextView?) {

            }
        },false)
        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The item is read from the adapter at click time, so it matches whichever list
                // (category or search) is shown.
                showAppDetails((gridView.adapter?.getItem(position) as AppDetailsModel).appId)
            }
        }
    }

    fun addToWishList(appPackageId: String, index: Int) {
        showProgress()
        // The position is carried through to the callback so the same cell is updated once the
        // server answers.
        service.serviceCall(gateway.addToWishList("Token " + preferencesManager.getUserAccessToken(), appPackageId, emptyMap()),
                serviceCallback = object : ServiceCallback<AppFavourite> {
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

    fun updateFavouriteStatus(appId: String, app: AppDetailsModel, index: Int) {
        (gridView.adapter as CategoryAdapter).updateFavouriteStatus(index, app.favorited)
    }

    /**
     * Mirrors addToWishList; the cell's state again comes from the returned app.
     */
    fun removeFromWishList(appPackageId: String, index: Int) {
        showProgress()
        service.serviceCall(gateway.removeFromWishList("Token " + preferencesManager.getUserAccessToken(), appPackageId),
                serviceCallback = object : ServiceCallback<AppFavourite> {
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

    private fun showAppDetails(appId: String) {
        val i = Intent(this, AppDetailsActivity::class.java)
        // The details screen receives the appId under the PACKAGE_NAME key.
        i.putExtra(AppDetailsActivity.PACKAGE_NAME, appId)

        startActivity(i)
    }

    /**
     * Sizes the grid to one cell's height times the row count. For example, 7 items in 3 columns
     * give (7-1)/3 = 2, so 3 rows and three cell heights.
     */
    fun setGridViewHeightBasedOnChildren(columns: Int) {
        val gridAdapter = gridView.adapter

        if (gridAdapter == null) {
            return
        }
        val items = gridAdapter.count
        val rows: Int
        // Only the first cell is measured, so every row is taken to be as tall as it.
        val view = gridAdapter.getView(0, null, gridView)

        // UNSPECIFIED for both dimensions, so the cell reports its natural size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        var totalHeight = view.measuredHeight

        // With no more items than columns the height stays at a single row.
        if (items > columns) {
            var x = (items - 1) / columns
            rows = 1 + x

            totalHeight *= rows

        }

        var params = gridView.layoutParams

        if (params != null) {
            params.height = totalHeight

        }

        // Assigning layoutParams again requests a new layout so the height takes effect.
        gridView.layoutParams = params
    }

    private fun initSearchView() {
        // Submitting and every text change both send a search request; returning true marks the
        // event as handled.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                applySearchResults(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                applySearchResults(newText)
                return true
            }

        })
    }

    fun applySearchResults(searchText: String?) {
        // A null query is skipped, but an empty string is still searched.
        if (searchText == null) {
            return
        }
        showProgress()
        // Search always asks for 30 apps at offset 0, scoped to the selected category.
        service.serviceCall(gateway.getSearchResults("Token " + preferencesManager.getUserAccessToken(), 30, 0, searchText, this@CategoriesActivity.selectedCategory, sdkVersion),
                serviceCallback = object : ServiceCallback<AppsCollectionModel> {
                    override fun onSuccess(response: AppsCollectionModel) {
                        hideProgress()
                        if (response.apps != null && !response.apps!!.isEmpty()) {
                            // The results replace the grid through setAdapter, which also shows
                            // load more again.
                            setAdapter(ArrayList<AppDetailsModel>(response.apps))
                            (gridView.adapter as BaseAdapter).notifyDataSetChanged()
                        } else {
                            // With no results the grid and load more are hidden but the scroll
                            // view stays, so back still returns to the category list.
                            gridView.visibility = View.GONE
                            loadMore.visibility = View.GONE

                        }
                    }

                    override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                        gridView.visibility = View.GONE
                        loadMore.visibility = View.GONE
                        hideProgress()
                        displayError(error)
                    }
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home mirrors back: while the grid container is shown it returns to the category
                // list instead of leaving.
                if (categoryScrollView.visibility == View.VISIBLE) {
                    categoryScrollView.visibility = View.GONE
                    categoriesList.visibility = View.VISIBLE
                    searchView.visibility=View.GONE
                } else {
                    // Calls super directly, so the check in this class's onBackPressed is not run
                    // twice and the activity is left.
                    super.onBackPressed()
                }
                true
            }

            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)

        }
    }

    override fun onBackPressed() {
        // The scroll view's visibility tells whether a category grid is on screen.
        if (categoryScrollView.visibility == View.VISIBLE) {
            categoryScrollView.visibility = View.GONE
            categoriesList.visibility = View.VISIBLE
            searchView.visibility=View.GONE
        }else{
            super.onBackPressed()
        }
    }
}
