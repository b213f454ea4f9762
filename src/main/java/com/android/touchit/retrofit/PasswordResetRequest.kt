/*
 * The body for resetPassword, which is also parsed as its reply.
 */
package com.android.touchit.retrofit

data class PasswordResetRequest(
    val email: String,
)
