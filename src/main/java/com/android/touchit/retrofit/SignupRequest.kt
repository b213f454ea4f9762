/*
 * The account fields that signupUser sends inside UserWrapperDto.
 */
package com.android.touchit.retrofit

data class SignupRequest(
    val username: String,
    val email: String,
    val password: String,
)
