/*
 * Shows a grid of recently used apps that grows page by page, and switches the same grid to paged
 * search results. The host activity fetches each recent page and hands it to showRecentApps, which
 * appends it to the held list. Load More then asks the activity for the page 20 rows further on. A
 * non-blank search calls the server directly and replaces the grid, and a blank search redraws the
 * held list without a request. init must run before any non-blank search, and isInProgress blocks
 * repeated Load More clicks while a request is pending.
 */
package com.android.touchit.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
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

class RecentAppsFragment : Fragment() {

    /**
     * The inflated root view; every view lookup goes through it, so lookups find nothing before
     * onCreateView has run.
     */
    private var convertView: View? = null
    private var progressBar : ProgressBar? = null
    private var loadMore : TextView? = null
    private var gridView: ExpandableHeightGridView? = null
    /**
     * Offset of the last recent page received; the next recent request asks for offSet + 20.
     */
    private var offSet : Int = 0
    /**
     * Set when Load More is clicked and cleared when a response or failure arrives, so clicks in
     * between are ignored.
     */
    private var isInProgress = false
    var sdkVersion = Build.VERSION.SDK_INT
    private lateinit var service : ServerService
    private lateinit var gateway : Gateway
    private lateinit var accessToken: String
    /**
     * Every recent app received so far, in arrival order; appsCount holds the server's total
     * rather than the list size.
     */
    private var appsCollectionModel: AppsCollectionModel = AppsCollectionModel(emptyList(),0)
    private var limit = 20


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        convertView = inflater.inflate(R.layout.generic_apps_fragment, container, false)
       return convertView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        convertView?.apply {
            findViewById<TextView>(R.id.apps_title)?.apply {
                text = "Recent Apps"
            }
        }

        //grid view
        gridView =  convertView?.findViewById(R.id.grid_view)
        gridView?.isExpanded = true
        progressBar = convertView?.findViewById(R.id.progress_bar)

        loadMore = convertView?.findViewById(R.id.load_more)
        // A page that arrived before this view existed is held; show it now
        showOriginalApps()
    }

    fun init(service: ServerService, gateway: Gateway, accessToken: String){
        this.service = service
        this.gateway = gateway
        this.accessToken = accessToken
    }

    /**
     * Called by the activity with each fetched page and its paging values, and called with null by
     * showOriginalApps to redraw only.
     */
    fun showRecentApps(apps: AppsCollectionModel?, limit: Int, offSet: Int){
        hideProgress()
        isInProgress = false
        this.limit = limit
        this.offSet = offSet

        // The new page goes after the pages already held, and a null page leaves the list
        // unchanged, which lets showOriginalApps redraw without a request.
        appsCollectionModel.apps = (appsCollectionModel.apps ?: emptyList()) + (apps?.apps ?: emptyList())

        // A page without a count keeps the previous total.
        apps?.appsCount?.let {
            this.appsCollectionModel.appsCount = it
        }

        // Example: a total of 45 with limit 20 and offSet 20 gives 45 > 40, so Load More shows; at
        // offSet 40, 45 > 60 fails and it hides.
        setAdapter(appsCollectionModel.apps, shouldShowMore( appsCollectionModel.appsCount, limit + offSet))

        // The listener is replaced on each call, so a click uses the limit and offSet of the
        // latest page.
        loadMore?.setOnClickListener {
            if (!isInProgress) { //load more is not currently in progress
                loadMore?.visibility = View.GONE
                showProgress()
                isInProgress = true
                (activity as MainActivity).fetchApplist(false, false, limit, offSet + 20)
            }
        }
    }

    /**
     * Resets the title after a search and re-applies the held list, because a null page adds
     * nothing.
     */
    private fun showOriginalApps(){
        convertView?.findViewById<TextView>(R.id.apps_title)?.text = "Recent Apps"
        showRecentApps(null, limit, offSet)
    }

    /**
     * A null count hides Load More, and so does a count equal to limit + offset, since the check
     * is strictly greater.
     */
    private fun shouldShowMore(appsCount: Int?, limit: Int): Boolean{
        return appsCount != null && appsCount > limit
    }

    /**
     * Every new search starts at the first page of 20 rows.
     */
    fun applySearchResults(searchText: String?){
       applySearchResults(searchText, 20, 0)
    }

    private fun applySearchResults(searchText: String?, limit: Int, offSet: Int){
        // Null, empty or whitespace-only text returns the grid to the held recent apps.
        if(searchText.isNullOrBlank()){
            //show original apps
            showOriginalApps()
        }else{
            //call service
            showProgress()
            // service, gateway and accessToken are lateinit, so this throws
            // UninitializedPropertyAccessException if init has not run.
            service.serviceCall(gateway.getSearchResults("Token $accessToken", limit, offSet, searchText, "undefined", sdkVersion),
                    object : ServiceCallback<AppsCollectionModel> {
                        override fun onSuccess(response: AppsCollectionModel) {
                            hideProgress()
                            isInProgress = false
                            applySearchResults(response, searchText, limit, offSet)
                        }

                        // On failure the grid keeps what it showed and only an error dialog
                        // appears.
                        override fun onFailure(error: String, statusCode: String, errorCodeString: String) {
                            hideProgress()
                            isInProgress = false
                            displayError(error)
                        }
                    })
        }
    }

    /**
     * Search results replace the grid rather than joining the accumulated list, and the next
     * search page starts 20 rows further.
     */
    private fun applySearchResults(appsCollection: AppsCollectionModel, searchText: String?, limit: Int, offSet: Int){
        convertView?.findViewById<TextView>(R.id.apps_title)?.apply {
            text = "Search Results"
        }

        // Example: page offset 0 with 30 results gives 30 > 20, so Load More offers the next
        // search page.
        setAdapter(appsCollection.apps, shouldShowMore( appsCollection.appsCount, limit + offSet))
        loadMore?.setOnClickListener {
            if (!isInProgress) {
                loadMore?.visibility = View.GONE
                showProgress()
                isInProgress = true
                // Reissues the same search at the next offset; that page then replaces the grid
                // rather than adding to it.
                applySearchResults(searchText, limit, offSet + 20)
            }
        }
    }

    /**
     * Builds a new adapter on each call, so the grid shows exactly selectedApps; a null or empty
     * list hides both the grid and Load More.
     */
    private fun setAdapter(selectedApps: List<AppDetailsModel>?, showLoadMore: Boolean){
        if(!selectedApps.isNullOrEmpty()){
            gridView?.visibility = View.VISIBLE
            loadMore?.visibility = if(showLoadMore) View.VISIBLE else View.GONE
            // Download and wish-list actions are passed on to the host, which must be a
            // MainActivity or the cast throws.
            gridView?.adapter = CategoryAdapter(context, false, selectedApps, object : CategoryAdapter.Listener{
                override fun downloadApk(appPackageId: String, appTitle: String, tv: TextView?) {
                    (activity as MainActivity).downloadApk( 0, appPackageId, appTitle, tv)
                }

                override fun removeFromWishList(appPackageId: String, position: Int) {
                    (activity as MainActivity).removeFromWishList(appPackageId, position)
                }

                override fun addToWishList(appPackageId: String, position: Int) {
                    (activity as MainActivity).addToWishList(appPackageId, position)
                }

            }, true)
            (gridView?.adapter as BaseAdapter?)?.notifyDataSetChanged()

            // The clicked item is read back from the adapter and its appId opens the details
            // screen.
            gridView?.onItemClickListener = object: AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (activity as MainActivity).showAppDetails((gridView?.adapter?.getItem(position) as AppDetailsModel).appId)
                }
            }

        }else{
            gridView?.visibility = View.GONE
            loadMore?.visibility = View.GONE
        }

    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must press OK or Cancel.
     */
    private fun displayError(error: String){
        val builder = AlertDialog.Builder(context);
        builder.apply { setTitle("Error");
            setMessage(error);
            setCancelable(false);
            setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                run {dialog.dismiss() }}

            );
            setNegativeButton("Cancel", null)
        };
        builder.show();
    }

    /**
     * Passes the row index and the app's favorited flag to the adapter currently set on the grid.
     */
    fun updateFavouriteStatus(appId: String, app: AppDetailsModel, index: Int) {
        (gridView?.adapter as CategoryAdapter).updateFavouriteStatus(index, app.favorited)
    }

    private fun showProgress(){
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress(){
        progressBar?.visibility = View.GONE
    }

    /**
     * Does nothing until setAdapter has placed an adapter on the grid.
     */
    fun showDownloadStatus(text: String, tv: TextView?) {
        gridView?.adapter?.let{ (gridView?.adapter as CategoryAdapter).showDownloadStatus(text, tv) }
    }
}
