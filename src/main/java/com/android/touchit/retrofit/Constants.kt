/*
 * Groups shared message strings and integer error codes as compile-time constants.
 */
package com.android.touchit.retrofit

object Constants {

    const val EMPTY_STRING = ""
    const val NETWORK_ERROR = "Internet not available, check your Internet connectivity and try again."
    const val REQUEST_FAILURE = "Request Failed. Please try again."

    object ApiErrorCodes {
        const val WRONG_CREDENTIALS = 400
        const val NOT_FOUND = 404
        /**
         * 1001 lies outside the HTTP status range, unlike the other three codes.
         */
        const val INTERNET_NOT_AVAILABLE = 1001
        const val MFA_NEEDED = 203
    }

}
