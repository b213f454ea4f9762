/*
 * Shows a grid of apps for a chosen category or for search text, loading pages of them from the
 * server through Gateway and ServerService. A category's pages accumulate in appsCollectionModel,
 * while each search page replaces the grid without touching that list, so clearing the search
 * restores the category's apps. The fields selectedCategory, limit, offSet and isInProgress are
 * shared between the request callbacks and the load more listeners. init must run before any
 * server request, and the hosting activity must be a MainActivity because every callback casts to
 * it.
 */
package com.android.touchit.home

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView

import com.android.touchit.R
import com.android.touchit.retrofit.AppCatagories
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.retrofit.AppsCollectionModel
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback

class CategoriesFragment : Fragment() {

    private var convertView: View? = null
    private var gridView: ExpandableHeightGridView? = null
    /**
     * Set only by init; a request made before init throws UninitializedPropertyAccessException.
     */
    private lateinit var service: ServerService
    private lateinit var gateway: Gateway
    private lateinit var accessToken: String
    /**
     * Sent with every category and search request.
     */
    var sdkVersion: Int = android.os.Build.VERSION.SDK_INT
    /**
     * Holds every page of the current category loaded so far, plus the total count reported by the
     * server.
     */
    private var appsCollectionModel = AppsCollectionModel(listOf(),0)
    private var progressBar: ProgressBar? = null
    private var loadMore: TextView? = null
    private var categoryTitle: TextView? = null
    /**
     * Compared with the tag of each answered request so that late pages of an earlier category are
     * dropped.
     */
    private var selectedCategory = ""
    /**
     * Both hold the last page shown, so showOriginalApps can rebuild the load more state without a
     * new request.
     */
    private var limit = 20
    private var offSet = 0
    /**
     * Guards the load more listeners so that a second click while a page is loading sends no
     * duplicate request.
     */
    private var isInProgress = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        convertView = inflater.inflate(R.layout.categories_fragment, container, false)
        return convertView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        convertView?.findViewById<TextView?>(R.id.apps_title)?.text = "Home"
        gridView = convertView?.findViewById<ExpandableHeightGridView>(R.id.grid_view)
        gridView?.isExpanded = true
        progressBar = convertView?.findViewById<ProgressBar>(R.id.progress_bar)
        loadMore = convertView?.findViewById(R.id.load_more)
        categoryTitle = convertView?.findViewById(R.id.category_title)
    }

    /**
     * Stores the credentials and at once requests the category list, which the activity shows
     * through showCategories.
     */
    fun init(service: ServerService,gateway: Gateway,accessToken:String) {
        this.service = service
        this.gateway = gateway
        this.accessToken = accessToken
        fetchCategories()
    }

    private fun fetchCategories() {
        // The access token is sent in a "Token <token>" authorization header.
        service.serviceCall(gateway.fetchAppsCatagories("Token $accessToken"), object : ServiceCallback<AppCatagories>{
            override fun onSuccess(response: AppCatagories) {
                (activity as MainActivity).showCategories(response.tags)
            }

            override fun onFailure(message: String, statusCode: String, errorCodeString: String) {
                displayError(message)
            }
        })
    }

    fun onCategorySelected(tag: String) {
        categoryTitle?.text = tag
        selectedCategory = tag
        // Clearing first matters: the merge in showAppsFromServer keeps the apps already held, so
        // the previous category would otherwise stay in the list.
        appsCollectionModel.apps = listOf()
        setAdapter(appsCollectionModel.apps, false)
        // A newly chosen category always starts at the first page of 20, whatever limit and offset
        // were stored.
        getAppsByCategory(tag, 20, 0)
    }

    private fun getAppsByCategory(tagName:String,limit:Int,offSet:Int) {
        showProgress()
        isInProgress = true
        service.serviceCall(gateway.getCategorisedApps("Token $accessToken",tagName,limit,offSet,sdkVersion), object : ServiceCallback<AppsCollectionModel>{
            override fun onSuccess(response: AppsCollectionModel) {
                isInProgress = false
                hideProgress()
                // A late page of a category chosen before is dropped
                if (tagName == selectedCategory) showAppsFromServer(response,limit,offSet)
            }

            override fun onFailure(message: String, statusCode: String, errorCodeString: String) {
                isInProgress = false
                progressBar?.visibility = View.GONE
                // The list held so far comes back with its load more, for a retry
                showOriginalApps()
                displayError(message)
            }
        })
    }

    /**
     * Appends a page to the category list, stores its limit and offset and redraws the grid; a
     * null argument only redraws.
     */
    fun showAppsFromServer(apps: AppsCollectionModel?,limit:Int,offSet:Int) {
        hideProgress()
        isInProgress = false
        this.limit = limit
        this.offSet = offSet
        // A null response, as from showOriginalApps, leaves the list unchanged. With 20 held and
        // 20 received, 40 are shown, the new page last.
        appsCollectionModel.apps = (appsCollectionModel.apps ?: listOf()) + (apps?.apps ?: listOf())
        apps?.appsCount?.let { appsCollectionModel.appsCount = it }
        // Load more appears while the total exceeds the apps asked for so far: with 45 total,
        // limit 20 and offset 20, 40 < 45 shows it; at offset 40, 60 is not below 45 and it stays
        // hidden.
        setAdapter(appsCollectionModel.apps, shouldShowMore(appsCollectionModel.appsCount,(limit + offSet)))
        // Each call replaces the listener. It captures this page's limit and offset and asks for
        // offset + 20, so 0 becomes 20 with limit 20.
        loadMore?.setOnClickListener {
            if(!isInProgress) {
                loadMore?.visibility = View.GONE
                showProgress()
                isInProgress = true
                getAppsByCategory(selectedCategory,limit, (offSet + 20))
            }
        }
    }

    private fun showOriginalApps() {
        // No new apps: redisplays the already loaded list without appending it to itself
        convertView?.findViewById<TextView?>(R.id.apps_title)?.text = "Home"
        showAppsFromServer(null,limit,offSet)
    }

    /**
     * A count equal to limit + offset, or a null count, hides load more.
     */
    private fun shouldShowMore(appsCount: Int?, limit: Int): Boolean {
        return appsCount != null && appsCount > limit
    }

    fun applySearchResults(searchText: String?) {
        applySearchResults(searchText, 20, 0)
    }

    /**
     * Null or blank text ends the search and shows the held category list again instead of
     * querying.
     */
    private fun applySearchResults(searchText: String?,limit:Int,offSet:Int) {
        if(searchText == null || searchText.isBlank()) {
            showOriginalApps()
            return
        }
        showProgress()
        service.serviceCall(gateway.getSearchResults("Token $accessToken",limit,offSet,searchText,"undefined",sdkVersion), object : ServiceCallback<AppsCollectionModel>{
            override fun onSuccess(response: AppsCollectionModel) {
                hideProgress()
                isInProgress = false
                // The response goes to the grid only; appsCollectionModel keeps the category apps.
                applySearchResults(response,searchText,limit,offSet)
            }
            override fun onFailure(message: String, statusCode: String, errorCodeString: String) {
                hideProgress()
                isInProgress = false
                displayError(message)
            }
        })
    }

    private fun applySearchResults(appsCollection:AppsCollectionModel,searchText: String?,limit:Int,offSet:Int) {
        convertView?.findViewById<TextView?>(R.id.apps_title)?.text = "Search Results"
        // Each search page replaces the grid, so at offset 20 it shows only the apps from that
        // page, not the earlier ones.
        setAdapter(appsCollection.apps, shouldShowMore(appsCollection.appsCount,(limit + offSet)))
        loadMore?.setOnClickListener {
            if(!isInProgress) {
                loadMore?.visibility = View.GONE
                showProgress()
                isInProgress = true
                // The next search page keeps the same text and limit and moves the offset on by
                // 20.
                applySearchResults(searchText,limit, (offSet + 20))
            }
        }
    }

    private fun setAdapter(selectedApps:List<AppDetailsModel>?, showMore:Boolean) {
        // An empty or null list hides the grid and load more and returns early, leaving the old
        // adapter in place but hidden.
        if (selectedApps == null || selectedApps.isEmpty()) {
            gridView?.visibility = View.GONE
            loadMore?.visibility = View.GONE
            return
        }
        gridView?.visibility = View.VISIBLE
        loadMore?.visibility = if (showMore) View.VISIBLE else View.GONE
        // A new adapter is built on every call, so any state held by the previous one is lost;
        // downloads started from it report fragment position 0.
        gridView?.adapter = CategoryAdapter(context,false,selectedApps,object : CategoryAdapter.Listener {
            override fun downloadApk(appPackageId: String,appTitle:String,view:TextView?) {
                (activity as MainActivity).downloadApk(0,appPackageId,appTitle,view)
            }

            override fun removeFromWishList(appId: String,index:Int) {
                (activity as MainActivity).removeFromWishList(appId,index)
            }
            override fun addToWishList(appId: String,index:Int) {
                (activity as MainActivity).addToWishList(appId,index)
            }
        },true)
        (gridView?.adapter as BaseAdapter?)?.notifyDataSetChanged()
        // The clicked position is mapped back to its AppDetailsModel through the adapter, and that
        // app's id opens its details.
        gridView?.setOnItemClickListener { _, _, i, _ ->
            (activity as MainActivity).showAppDetails((gridView?.adapter?.getItem(i) as AppDetailsModel).appId)
        }
    }

    /**
     * The dialog cannot be dismissed by back press or an outside touch, only by one of its two
     * buttons.
     */
    private fun displayError(message: String) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle("Error")
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("OK"
        ) { dialog, _ -> dialog.dismiss() }
        alertDialog.setNegativeButton("Cancel", null)
        alertDialog.show()
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    /**
     * The non-null cast needs an adapter already set by setAdapter; while there is none, the call
     * throws.
     */
    fun updateFavouriteStatus(appId: String, app: AppDetailsModel,index: Int) {
        (gridView?.adapter as CategoryAdapter).updateFavouriteStatus(index, app.favorited)
    }

    /**
     * While no adapter is set the nullable cast yields null and the call does nothing.
     */
    fun showDownloadStatus(text: String, view: TextView?) {
        (gridView?.adapter as CategoryAdapter?)?.showDownloadStatus(text,view)
    }
}
