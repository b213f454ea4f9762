/*
 * Generic holder that places one value of any type under a mutable user property.
 */
package com.android.touchit.retrofit

data class UserWrapperDto<T>(
    var user: T,
)
