/*
 * Declares a pair of no-argument callbacks, one for success and one for failure.
 */
package com.android.touchit.global

interface GlideCallback {
    fun onSuccess()

    fun onFailure()
}
