/*
 * Static image-loading, network and keyboard helpers live on a companion object, so callers need
 * no instance. Each image loader hands a URL to the GlideApp request builder, which loads into the
 * given ImageView. Any exception thrown while the request is being built is printed and swallowed.
 * The keyboard helpers do nothing when the activity is null.
 */
package com.android.touchit.global

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions

class AppUtility {
    companion object {
        // circle image
        fun downloadCircularImage(
            context: Context,
            placeholder: Int,
            url: String?,
            myImageView: ImageView
        ) {
            // Only exceptions thrown while building the request are caught here; a load that fails
            // later shows the error drawable, which is the same placeholder resource.
            try {
                // A null url is replaced with a fixed string, so load always receives a non-null
                // model.
                GlideApp.with(context)
                    .load(url ?: "abc123.dummy")
                    .error(placeholder)
                    .placeholder(placeholder)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(myImageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // normal image
        fun downloadImageWithoutCircle(
            context: Context,
            placeholder: Int,
            url: String?,
            myImageView: ImageView
        ) {
            // Same request as the circular loader, minus the CircleCrop transform, so the image
            // keeps its own shape.
            try {
                GlideApp.with(context)
                    .load(url ?: "abc123.dummy")
                    .error(placeholder)
                    .placeholder(placeholder)
                    .into(myImageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun downloadImageWithPackageId(
            context: Context,
            packageId: String,
            placeholder: Int,
            myImageView: ImageView
        ) {
            try {
                // The icon address is formed by inserting packageId unchanged into a fixed path.
                val imageUrl = "http://api.storefront.example/apps/$packageId/icon.png"

                // fitCenter scales the whole icon to fit inside the view while keeping its aspect
                // ratio.
                GlideApp.with(context)
                    .load(imageUrl)
                    .placeholder(placeholder)
                    .fitCenter()
                    .into(myImageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @SuppressLint("WrongConstant")
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // True only when an active network exists and reports itself connected; no active
            // network gives false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

        fun hideKeyboard(activity: Activity?, view: View) {
            // With a null activity the safe call leaves imm null, so the hide call is skipped.
            val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun showKeyboard(activity: Activity?) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            // Shows it for the focused view; a keyboard already shown stays.
            activity?.currentFocus?.let { imm?.showSoftInput(it, InputMethodManager.SHOW_FORCED) }
        }
    }
}
