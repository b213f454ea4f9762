/*
 * Shows a paged grid of apps that switches between a home list and server search results. The
 * hosting MainActivity delivers home pages through showRecentApps, which appends each page to the
 * held collection and redraws the grid. Searches go through the ServerService and Gateway, which
 * init must set before any non-blank search. In both modes the load-more button asks for the next
 * page, and isInProgress ignores further taps until showRecentApps or a search callback clears it.
 * Adapter actions go to MainActivity, and later status changes reach the current adapter through
 * updateFavouriteStatus and showDownloadStatus.
 */
package com.android.touchit.home

import android.app.AlertDialog
import android.content.ContentValues.TAG
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView

import com.android.touchit.R
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.retrofit.AppsCollectionModel
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.ServerService
import com.android.touchit.retrofit.ServiceCallback
import com.android.touchit.utils.Utils

class HomeFragment : Fragment() {

    private var convertView: View? = null
    private lateinit var service: ServerService
    private lateinit var gateway: Gateway
    private var gridView: ExpandableHeightGridView? = null
    private lateinit var accessToken:String
    /**
     * Holds the accumulated home list and its total count, starting empty with count 0 so the
     * first page simply becomes the list; search results are never stored here, so going back to
     * home redraws this list.
     */
    private var appsCollectionModel = AppsCollectionModel(emptyList(), 0)
    var sdkVersion:Int = Build.VERSION.SDK_INT
    private var progressBar: ProgressBar? = null
    private var loadMore: TextView? = null
    /**
     * offSet and limit record the paging of the latest home page, which shouldShowMore and the
     * home load-more listener build on.
     */
    private var offSet: Int = 0
    private var limit: Int = 20
    /**
     * Set when load more is tapped and cleared when a page or error arrives, so repeated taps send
     * only one request.
     */
    private var isInProgress: Boolean = false

    /**
     * Only inflates the layout; child views are looked up in onViewCreated once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        convertView = inflater.inflate(R.layout.generic_apps_fragment, container, false)

        return convertView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        convertView?.findViewById<TextView>(R.id.apps_title)?.text = "Home"
        gridView = convertView?.findViewById(R.id.grid_view)
        gridView?.setExpanded(true)
        progressBar = convertView?.findViewById(R.id.progress_bar)
        loadMore = convertView?.findViewById(R.id.load_more)
        Log.d(TAG, Utils.getVersionOfApp(activity, "com.android.chrome"))
        Log.d(TAG, Utils.getVersionOfApp(activity, "com.android.chromeasd"))
        // A page that arrived before this view existed is held; show it now
        showOriginalApps()
    }

    /**
     * Must be called before any non-blank search, since the lateinit fields throw when read unset;
     * the token is sent with a "Token " prefix.
     */
    fun init(service: ServerService, gateway: Gateway, accessToken: String) {
        this.service = service
        this.gateway = gateway
        this.accessToken = accessToken
    }

    /**
     * Hides the progress bar and stores the paging it is given, so a null page keeps the old list
     * but still updates limit and offSet.
     */
    fun showRecentApps(apps: AppsCollectionModel?, limit: Int, offSet: Int) {
        hideProgress()
        isInProgress = false
        this.limit = limit
        this.offSet = offSet
        // The new page is placed after the apps already held, so with [A, B] loaded and [C]
        // arriving the grid shows [A, B, C].
        appsCollectionModel.apps = (appsCollectionModel.apps ?: emptyList()) + (apps?.apps ?: emptyList())
        apps?.appsCount?.let { appsCollectionModel.appsCount = it }
        // Load more shows only if the total count exceeds offSet + limit: with 45 apps, offSet 20
        // and limit 20, 45 > 40 keeps it visible, while a count of 40 hides it.
        setAdapter(appsCollectionModel.apps, shouldShowMore(appsCollectionModel.appsCount, offSet + limit))
        // The listener is replaced on each call and captures the limit and offSet passed in, so a
        // tap requests the page after the one just shown.
        loadMore?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!isInProgress) {
                    loadMore?.visibility = View.GONE
                    showProgress()
                    isInProgress = true
                    (activity as MainActivity).fetchApplist(false, true, limit, offSet + 20)
                }
            }
        })
    }

    private fun showOriginalApps() {
        // Passing null apps keeps both the held list and the stored count, so the home list is
        // redrawn unchanged with the current paging, under its own title.
        convertView?.findViewById<TextView>(R.id.apps_title)?.text = "Home"
        showRecentApps(null, limit, offSet)
    }

    /**
     * A null count never offers more, and the comparison is strict, so a count equal to the
     * position hides the button.
     */
    private fun shouldShowMore(appsCount: Int?, position: Int): Boolean {
        return appsCount != null && appsCount > position
    }

    fun applySearchResults(searchText: String?) {
        applySearchResults(searchText, 20, 0)
    }

    /**
     * A null or blank text returns to the home list without a request; otherwise the page is
     * fetched from the server and both callbacks clear the progress state.
     */
    private fun applySearchResults(searchText: String?, limit: Int, offSet: Int) {
        if (searchText.isNullOrBlank()) {
            showOriginalApps()
        } else {
            showProgress()
            service.serviceCall(gateway.getSearchResults("Token " + accessToken,limit, offSet, searchText,"undefined", sdkVersion),
                    object : ServiceCallback<AppsCollectionModel> {
                        override fun onSuccess(response: AppsCollectionModel) {
                            hideProgress()
                            isInProgress = false
                            applySearchResults(response, searchText, limit, offSet)
                        }

                        override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                            hideProgress()
                            isInProgress = false
                            displayError(error)
                        }
                    })
        }
    }

    /**
     * Replaces the grid with this page alone rather than appending, and switches the title so the
     * mode is visible.
     */
    private fun applySearchResults(appsCollection: AppsCollectionModel, searchText: String?, limit: Int, offSet: Int) {
        convertView?.findViewById<TextView>(R.id.apps_title)?.text = "Search Results"
        setAdapter(appsCollection.apps, shouldShowMore(appsCollection.appsCount, offSet + limit))
        loadMore?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!isInProgress) {
                    loadMore?.visibility = View.GONE
                    showProgress()
                    isInProgress = true
                    // Search pages advance by 20, as home pages do.
                    applySearchResults(searchText, limit, offSet + 20)
                }
            }
        })
    }

    /**
     * A null or empty list hides both the grid and load more; otherwise a new CategoryAdapter is
     * built on each call, so any per-item state in the old adapter is dropped.
     */
    private fun setAdapter(selectedApps: List<AppDetailsModel>?, showMore: Boolean) {
        if (!selectedApps.isNullOrEmpty()) {
            gridView?.visibility = View.VISIBLE
            loadMore?.visibility = if (showMore) View.VISIBLE else View.GONE
            gridView?.adapter = CategoryAdapter(context, false, selectedApps, object : CategoryAdapter.Listener{
                override fun downloadApk(appPackageId: String, appTitle: String, tv: TextView?) {
                    (activity as MainActivity).downloadApk(0, appPackageId, appTitle, tv)
                }

                override fun removeFromWishList(appPackageId: String, position: Int) {
                    (activity as MainActivity).removeFromWishList(appPackageId, position)
                }

                override fun addToWishList(appPackageId: String, position: Int) {
                    (activity as MainActivity).addToWishList(appPackageId, position)
                }
            }, true)
            (gridView?.adapter as BaseAdapter?)?.notifyDataSetChanged()
            gridView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                // Casts the clicked item to AppDetailsModel and passes its appId to MainActivity
                // to open the details screen.
                override fun onItemClick(av: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    (activity as MainActivity).showAppDetails((gridView?.adapter?.getItem(position) as AppDetailsModel).appId)
                }
            })

        } else {
            gridView?.visibility = View.GONE
            loadMore?.visibility = View.GONE
        }
    }

    /**
     * The dialog cannot be closed by back or an outside touch; only OK or Cancel closes it.
     */
    private fun displayError(error: String?) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle("Error")
        alertDialog.setMessage(error)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("OK", { dialogInterface, i ->
            dialogInterface.dismiss()
        })
        alertDialog.setNegativeButton("Cancel", null)
        alertDialog.show()
    }

    /**
     * The cast is not null-checked, so this must run only after setAdapter has installed an
     * adapter; index is a position in the list shown now.
     */
    fun updateFavouriteStatus(appId: String, app: AppDetailsModel, index: Int) {
        // Updates the item in the list shown now, home or search results, and redraws it.
        (gridView?.adapter as CategoryAdapter).updateFavouriteStatus(index, app.favorited)
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    /**
     * Does nothing if no adapter has been set yet, because the cast and the call are both
     * null-safe.
     */
    fun showDownloadStatus(text: String, tv: TextView?) {
        (gridView?.adapter as CategoryAdapter?)?.showDownloadStatus(text, tv)
    }

}
