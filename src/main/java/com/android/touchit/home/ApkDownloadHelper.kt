/*
 * Declares callbacks reporting an APK download's progress, completion or failure for a fragment
 * position and optional label view.
 */
package com.android.touchit.home

import android.widget.TextView

class ApkDownloadHelper {
    interface DownloadApkListener {
        fun apkDownloading(fragmentPosition:Int,tv:TextView?,downloadPercentage:String)
        fun apkDownloadComplete(fragmentPosition: Int,tv:TextView?)
        fun apkDownloadFailed(fragmentPosition: Int,tv:TextView?)
    }
}
