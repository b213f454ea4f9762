/*
 * A Retrofit Observable emits either one body or one error, so one of these two methods runs once
 * for each ServerService call.
 */
package com.android.touchit.retrofit

/**
 * Answer of one ServerService call, delivered on the main thread. statusCode is the HTTP code as
 * text; errorCodeString is the server's error code, or empty.
 */
interface ServiceCallback<T> {
    fun onSuccess(response: T)

    fun onFailure(error: String, statusCode: String, errorCodeString: String)
}
