/*
 * The credentials that loginUser sends inside UserWrapperDto.
 */
package com.android.touchit.retrofit

data class LoginRequest(
    val email: String,
    val password: String,
)
