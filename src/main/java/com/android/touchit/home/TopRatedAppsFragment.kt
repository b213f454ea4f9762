/*
 * Shows a paged grid of top-rated apps, fetched by the host MainActivity and delivered back
 * through showTopRatedApps. Every reply is added to selectedApps, and the grid is rebuilt with a
 * new CategoryAdapter over all pages held. While a fetch is pending, the progress bar replaces the
 * load-more label, and isInProgress stops further requests until showTopRatedApps runs again. Item
 * taps, downloads and wish-list actions are all forwarded to MainActivity.
 */
package com.android.touchit.home

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.retrofit.AppDetailsModel

class TopRatedAppsFragment : Fragment() {

    private var convertView: View? = null
    private var query: String? = null
    private var gridView: ExpandableHeightGridView? = null
    private var loadMore: TextView? = null
    private var progressBar: ProgressBar? = null
    private var limit = 20
    private var offSet = 0
    /**
     * Becomes true when a load-more request goes out and false only when the reply arrives, so
     * repeated taps in that window are ignored.
     */
    private var isInProgress = false
    /**
     * Accumulates all pages and survives view recreation, because it lives on the fragment rather
     * than on the view.
     */
    private val selectedApps = ArrayList<AppDetailsModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        convertView = inflater.inflate(R.layout.generic_apps_fragment, container, false)
        return convertView
    }

    /**
     * Asks for the first page with limit 20 and offset 0. The reply arrives in showTopRatedApps.
     * A view made again shows the pages already held. The cast throws unless the host is
     * MainActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        convertView?.findViewById<TextView>(R.id.apps_title)?.let {
            it.text = "Top Rated Apps"
        }
        gridView = convertView?.findViewById(R.id.grid_view)
        gridView?.setExpanded(true)
        progressBar = convertView?.findViewById(R.id.progress_bar)
        loadMore = convertView?.findViewById(R.id.load_more)
        if (selectedApps.isEmpty()) (activity as MainActivity).fetchTopRated(limit, offSet)
        else showTopRatedApps(ArrayList(), limit, offSet)
    }

    fun updateFavouriteStatus(appId: String, app: AppDetailsModel, index: Int) {
        // Throws if the grid has no CategoryAdapter yet; the item at index gets the new favorited
        // value before the grid is rebuilt over selectedApps.
        val data = (gridView?.adapter as CategoryAdapter).getItem(index)
        data.favorited = app.favorited
        setAdapter(selectedApps)
        (gridView?.adapter as CategoryAdapter).notifyDataSetChanged()
    }

    fun showTopRatedApps(apps: ArrayList<AppDetailsModel>, limit: Int, offSet: Int) {
        progressBar?.visibility = View.GONE
        loadMore?.visibility = View.VISIBLE
        isInProgress = false
        // Stores what the activity sends back; load-more then requests offSet + 20, so replies at
        // 0 and then 20 lead to requests at 20 and then 40.
        this.limit = limit
        this.offSet = offSet
        selectedApps.addAll(apps)
        // A new adapter over the whole list shows old and new pages together.
        setAdapter(selectedApps)
        // Set again on each reply; it reads the stored limit and offset when clicked, not when
        // set.
        loadMore?.setOnClickListener {
            if (!isInProgress) {
                loadMore?.visibility = View.GONE
                progressBar?.visibility = View.VISIBLE
                isInProgress = true
                (activity as MainActivity).fetchTopRated(this.limit, this.offSet + 20)
            }
        }
    }

    private fun setAdapter(apps: ArrayList<AppDetailsModel>) {
        // Builds a fresh adapter whose listener passes download and wish-list actions to
        // MainActivity, giving 0 as the first download argument.
        gridView?.adapter = CategoryAdapter(
            context, false, apps,
            object : CategoryAdapter.Listener {
                override fun downloadApk(appPackageId: String, appTitle: String, tv: TextView?) {
                    (activity as MainActivity).downloadApk(0, appPackageId, appTitle, tv)
                }

                override fun removeFromWishList(appPackageId: String, position: Int) {
                    (activity as MainActivity).removeFromWishList(appPackageId, position)
                }

                override fun addToWishList(appPackageId: String, position: Int) {
                    (activity as MainActivity).addToWishList(appPackageId, position)
                }

            },
            true
        )
        // A tap opens details for the appId of the item at that position.
        gridView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            (activity as MainActivity).showAppDetails(
                (gridView?.adapter?.getItem(i) as AppDetailsModel).appId
            )
        }
    }

    fun showDownloadStatus(text: String, tv: TextView?) {
        // Skipped until an adapter has been set.
        gridView?.adapter?.let { (it as CategoryAdapter).showDownloadStatus(text, tv) }
    }
}
