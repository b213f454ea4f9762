/*
 * Holds one nullable version string that Gson reads from the JSON key "version".
 */
package com.android.touchit.retrofit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VersionModel(
    @Expose
    @SerializedName("version")
    val version: String?,
)
