/*
 * Mirrors UserModel's fields but makes every one nullable, so absent values read as null.
 */
package com.android.touchit.retrofit

data class UserUpdateResponse(
    val username: String?,
    val role: String?,
    val email: String?,
    val token: String?,
    val image: String?,
    )
