package com.android.touchit.retrofit

/**
 * One file of an app, as the details call lists it.
 */
data class FilesModel(
    val title: String,
)
