/*
 * Describes one app with its metadata, file list, tags, author and optional version.
 */
package com.android.touchit.retrofit

/**
 * Only favorited is a var, so it alone can change after construction; numeric fields are typed
 * Number and need converting before use.
 */
data class AppDetails(val appId: String, val title: String, val description: String,
                      val summary: String, val installs: String, val ratings: Number,
                      val histogram: String, val androidVersionText: String, val minInstalls: Number,
                      val score: Number, val files: List<FilesModel>, val createdAt: String,
                      val updatedAt: String, val tagList: List<String>, var favorited: Boolean,
                      val favoritesCount: Number, val author: Author, val version: String?
)
