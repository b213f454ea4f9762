/*
 * Mutable user record with name, role, email and token; only image may be null.
 */
package com.android.touchit.retrofit

data class UserModel(
    var username: String,
    var role: String,
    var email: String,
    var token: String,
    var image: String?,
)
