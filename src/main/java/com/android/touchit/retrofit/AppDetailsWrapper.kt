/*
 * Wraps any payload under a single mutable app field, typed by T.
 */
package com.android.touchit.retrofit

data class AppDetailsWrapper<T>(
        var app:T
)
