/*
 * The body sent by Gateway.requestApp, naming the requester and the app.
 */
package com.android.touchit.retrofit

data class RequestAppDto(
    val email: String,
    val appName: String,
    val description: String,
)
