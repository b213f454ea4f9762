/*
 * Backs a grid of app entries with one row per model, each showing an icon, title, summary and
 * rating plus an action button. getView reuses or inflates the row, fills it, then picks the
 * button's text and click handler. On the home screen that choice comes from the install state
 * (open, update or download). Otherwise the button toggles the wish list or is hidden. Clicks go
 * out through Listener, and the host reports back through updateFavouriteStatus, removeItem or
 * showDownloadStatus.
 */
package com.android.touchit.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.db.Installed
import com.android.touchit.global.AppUtility
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.utils.Utils
import com.orm.query.Condition
import com.orm.query.Select

/**
 * isHomeScreen selects between the install-state button and the wish-list button; hideFavourite is
 * only read when isHomeScreen is false.
 */
class CategoryAdapter(
    var context: Context?,
    val hideFavourite: Boolean,
    var appDetailsList: List<AppDetailsModel>,
    var listener: Listener,
    val isHomeScreen: Boolean
):
    BaseAdapter() {

    /**
     * Positions passed to the wish-list callbacks are adapter indexes, so the host can hand them
     * back to updateFavouriteStatus or removeItem.
     */
    interface Listener {
        fun downloadApk(appPackageId: String,appTitle: String, tv: TextView?)
        fun addToWishList(appPackageId: String, position: Int)
        fun removeFromWishList(appPackageId: String, position: Int)
    }

    /**
     * Holds the row being built by the current getView call and is overwritten on every call.
     */
    private var viewToInflate: View? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        viewToInflate = convertView
        // A recycled row is refilled as is; otherwise a new one is inflated with no parent, so it
        // gets no layout params from the grid.
        if(convertView == null) {
            viewToInflate = LayoutInflater.from(context).inflate(R.layout.grid_view_item, null)
        }
        // Read once at bind time, so the click handler below keeps this value until the row is
        // bound again.
        val isFavourite = getItem(position).favorited


        viewToInflate?.findViewById<ImageView>(R.id.icon)?.let {
            showAppImage(position, it)
        }
        viewToInflate?.findViewById<TextView>(R.id.app_title)?.apply {
            text = appDetailsList[position].title
        }
        viewToInflate?.findViewById<TextView>(R.id.detail)?.apply {
            text = appDetailsList[position].summary
        }
        viewToInflate?.findViewById<RatingBar>(R.id.ratingBar)?.apply {
            rating = appDetailsList[position].score.toFloat()
        }
        val downloadApp = viewToInflate?.findViewById<TextView>(R.id.download_app)

        if(isHomeScreen) {
            // The package must be installed on the device before the local install records are
            // consulted.
            if(Utils.getInstalledApp(context, appDetailsList[position].appId)) {
                val installedApp: List<Installed> = Select.from(Installed::class.java).where(Condition.prop("appid").eq(appDetailsList[position].appId)).list()

                // Without a stored install record, fall back to comparing the installed version name
                if(installedApp.size == 0) {
                    // For example, an installed version "1.2" against a model version "1.3" gives
                    // "Update App"; equal strings give the open-app button.
                    if(Utils.getVersionOfApp(context, appDetailsList[position].appId) == appDetailsList[position].version) {
                        downloadApp?.text = context?.getString(R.string.open_app)
                        downloadApp?.setOnClickListener {
                            context?.let { con ->
                                con.startActivity(
                                    Utils.getIntentPath(
                                        context,
                                        appDetailsList[position].appId
                                    )
                                )
                            }
                        }
                    } else {
                        downloadApp?.text = "Update App"
                        downloadApp?.setOnClickListener {
                            listener.downloadApk(getItem(position).appId, getItem(position).title, downloadApp)
                        }
                    }
                } else  {
                    // The newest matching install record is compared; a stored value differing
                    // from updatedAt is treated as an outdated install.
                    if(installedApp.last().installed == appDetailsList[position].updatedAt) {
                        downloadApp?.text = context?.getString(R.string.open_app)
                        downloadApp?.setOnClickListener {
                            context?.let { con ->
                                con.startActivity(
                                    Utils.getIntentPath(
                                        context,
                                        appDetailsList[position].appId
                                    )
                                )
                            }
                        }
                    } else {
                        downloadApp?.text = "Update App"
                        downloadApp?.setOnClickListener {
                            listener.downloadApk(getItem(position).appId, getItem(position).title, downloadApp)
                        }
                    }

                }


            } else {
                // A package that is not installed always gets the download action.
                downloadApp?.text = context?.getString(R.string.download_app)
                downloadApp?.setOnClickListener {
                    listener.downloadApk(getItem(position).appId, getItem(position).title, downloadApp)
                }
            }
        } else {
            // This branch covers screens other than home, where the button manages the wish list
            // instead of installs.
            if (hideFavourite) {
                downloadApp?.visibility = View.GONE
            } else {
                downloadApp?.visibility = View.VISIBLE
                if(isFavourite) {
                    downloadApp?.text = context?.getString(R.string.remove_from_wish_list)
                } else {
                    downloadApp?.text = context?.getString(R.string.add_to_wish_list)
                }

                // Which callback runs depends on the isFavourite value captured when the row was
                // bound, not on the model's current flag.
                downloadApp?.setOnClickListener {
                    if(isFavourite) {
                        listener.removeFromWishList(getItem(position).appId, position)
                    } else {
                        listener.addToWishList(getItem(position).appId, position)
                    }
                }
            }
        }
        return viewToInflate!!
    }

    private fun showAppImage(position: Int, imageView: ImageView) {
        // touchit_img is shown as the placeholder, and context must be non-null here or the call
        // throws.
        AppUtility.downloadImageWithPackageId(context!!, getItem(position).appId, R.drawable.touchit_img, imageView)
    }

    override fun getItem(position: Int): AppDetailsModel {
        return appDetailsList[position]
    }

    /**
     * Every row reports the same id, 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return appDetailsList.size
    }

    /**
     * Sets the flag on the model object itself, then rebinds the visible rows so the button text
     * and click action follow the new flag.
     */
    fun updateFavouriteStatus(index: Int, isFavourite: Boolean) {
        appDetailsList[index].favorited = isFavourite
        notifyDataSetChanged()
    }

    /**
     * tv is expected to be the button that downloadApk received, so the status text appears on
     * that row.
     */
    fun showDownloadStatus(text: String, tv: TextView?) {
        tv?.text = text
    }

    /**
     * minus builds a new list without the first element equal to this item and reassigns the
     * field; an out-of-range index throws in getItem.
     */
    fun removeItem(index: Int) {
        appDetailsList -= getItem(index)
        notifyDataSetChanged()
    }

}
