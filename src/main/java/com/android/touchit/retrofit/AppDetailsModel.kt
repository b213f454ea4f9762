/*
 * Describes one app's listing, store figures, files, tags and author as a data class with value
 * equality.
 */
package com.android.touchit.retrofit

/**
 * Only favorited can be reassigned, and only version may be null.
 */
data class AppDetailsModel(
        val appId:String,
        val title:String,
        val description:String,
        val summary:String,
        val installs:String,
        val ratings:Number,
        val histogram:String,
        val androidVersionText:String,
        val minInstalls:Number,
        val score:Number,
        val files:List<String>,
        val createdAt:String,
        val updatedAt:String,
        val tagList:List<String>,
        var favorited:Boolean,
        val favoritesCount:Number,
        val author:Author,
        val version:String?
) {
}
