/*
 * Holds an error message and code; both may be null, and the code is a String.
 */
package com.android.touchit.retrofit

data class ErrorResponse(
    val message: String?,
    val code: String?
)
