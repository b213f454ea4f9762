/*
 * Pairs a list of apps with a count, and either may be null.
 */
package com.android.touchit.retrofit

data class AppsCollectionModel(
        var apps: List<AppDetailsModel>?,
	    var appsCount: Int?
)
