/*
 * Holds one list of tag strings as a data value.
 */
package com.android.touchit.retrofit

data class AppCatagories(val tags: List<String>)
