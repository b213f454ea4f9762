/*
 * Shows a paged grid of top-download apps: the host MainActivity fetches each page on request and
 * hands it back through showTopDownloads. Each reply is appended to selectedApps, and the grid
 * gets a fresh CategoryAdapter over the whole list, so earlier pages stay visible. While a request
 * is out, the load-more label is hidden and the progress bar is shown, and isInProgress blocks a
 * second request until the reply arrives. Downloads, wish-list changes and item taps are all
 * forwarded to MainActivity.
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

class TopDownloadsFragment : Fragment() {

    private var convertView: View? = null
    private var query: String? = null
    private var gridView: ExpandableHeightGridView? = null
    private var loadMore: TextView? = null
    private var progressBar: ProgressBar? = null
    private var limit = 20
    private var offSet = 0
    /**
     * Set when load-more fires and cleared only by the next showTopDownloads, so taps in between
     * send no request.
     */
    private var isInProgress = false
    /**
     * Holds every page received so far; it belongs to the fragment rather than the view, so
     * onViewCreated can redraw it without a new fetch.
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
     * Requests the first page with limit 20 and offset 0. Results come back through
     * showTopDownloads. A view made again shows the pages already held. The host must be
     * MainActivity, or the cast throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        convertView?.findViewById<TextView>(R.id.apps_title)?.let {
            it.text = "Top Downloads"
        }
        gridView = convertView?.findViewById(R.id.grid_view)
        gridView?.setExpanded(true)
        progressBar = convertView?.findViewById(R.id.progress_bar)
        loadMore = convertView?.findViewById(R.id.load_more)
        if (selectedApps.isEmpty()) (activity as MainActivity).fetchTopDownloads(limit, offSet)
        else showTopDownloads(ArrayList(), limit, offSet)
    }

    fun showTopDownloads(apps: ArrayList<AppDetailsModel>, limit: Int, offSet: Int) {
        progressBar?.visibility = View.GONE
        loadMore?.visibility = View.VISIBLE
        isInProgress = false
        // Keeps the paging values the activity sends back; the next load-more asks for offSet +
        // 20, so a reply at offset 0 leads to a request at 20, then one at 40.
        this.limit = limit
        this.offSet = offSet
        selectedApps.addAll(apps)
        // Rebuilds the adapter over the full accumulated list, so all pages show in the order
        // received.
        setAdapter(selectedApps)
        // The listener is replaced on every reply and reads this.limit and this.offSet at click
        // time, so it always continues from the latest stored page.
        loadMore?.setOnClickListener {
            if (!isInProgress) {
                loadMore?.visibility = View.GONE
                progressBar?.visibility = View.VISIBLE
                isInProgress = true
                (activity as MainActivity).fetchTopDownloads(this.limit, this.offSet + 20)
            }
        }
    }

    fun updateFavouriteStatus(appId: String, app: AppDetailsModel, index: Int) {
        // The cast throws if no CategoryAdapter is set yet; the item at index is changed in place
        // before the grid is rebuilt over selectedApps.
        val data = (gridView?.adapter as CategoryAdapter).getItem(index)
        data.favorited = app.favorited
        setAdapter(selectedApps)
        (gridView?.adapter as CategoryAdapter).notifyDataSetChanged()
    }

    private fun setAdapter(apps: ArrayList<AppDetailsModel>) {
        // Each call builds a new adapter over the given list, and its listener forwards downloads
        // and wish-list actions to MainActivity, with 0 as the first download argument.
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
        // A tap looks up the item at that position in the current adapter and opens its details by
        // appId.
        gridView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            (activity as MainActivity).showAppDetails(
                (gridView?.adapter?.getItem(i) as AppDetailsModel).appId
            )
        }
    }

    fun showDownloadStatus(text: String, tv: TextView?) {
        // Does nothing until setAdapter has run at least once.
        gridView?.adapter?.let { (it as CategoryAdapter).showDownloadStatus(text, tv) }
    }
}
