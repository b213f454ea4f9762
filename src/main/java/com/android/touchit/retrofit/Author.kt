/*
 * Describes an author's name, role, image and following flag.
 */
package com.android.touchit.retrofit

data class Author(
       val username:String,
       val role:String,
       val image:String,
       val following:Boolean
)
