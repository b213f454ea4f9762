/*
 * Holds one AppDetailsModel under an app field, fixed at construction.
 */
package com.android.touchit.retrofit

data class AppFavourite(
        val app:AppDetailsModel
)
