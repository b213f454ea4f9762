/*
 * Provides a sliding-menu header view that inflates its layout into itself once, at construction,
 * and fills it later through setup. setup writes the name and email text and hands the avatar
 * view, a profile drawable and the optional url to AppUtility.downloadCircularImage.
 */
package com.android.touchit.home

import android.content.Context
import android.support.annotation.AttrRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.android.touchit.R
import com.android.touchit.global.AppUtility

class SlidingMenuHeader @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        @AttrRes defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * With attachToRoot true, inflate returns this view itself, so root lookups search the
     * inflated children.
     */
    private val root = LayoutInflater.from(context).inflate(R.layout.view_sliding_menu_header, this, true)

    fun setup(name: String, email: String, url: String?) {
        root.findViewById<TextView>(R.id.name).text = name
        root.findViewById<TextView>(R.id.email).text = email
        AppUtility.downloadCircularImage(context,R.drawable.ico_profile_image,url, root.findViewById<ImageView>(R.id.avatar))
    }
}
