/*
 * Wraps an error body whose errors field may be null.
 */
package com.android.touchit.retrofit

data class ApiErrorResponse(val errors: ErrorResponse?)
