/*
 * Immutable profile values where every field, including image and password, must be non-null.
 */
package com.android.touchit.retrofit

data class UserUpdateRequest(
    val image: String,
    val username: String,
    val email: String,
    val bio: String,
    val password: String,
)
