package com.belrazo.binder.ui.pageview.sign.stamp

import app.model2.Stamp

/**
 * The state of a stamp operation the stamp screens observe: under way, done, or failed (with the
 * error code and message, and the stamp it failed on when there is one).
 */
sealed class Result<out T> {
    object Loading : Result<Nothing>()

    class Success<T>(val data: T? = null) : Result<T>()

    class Error(val code: Int, val message: String?, val stamp: Stamp? = null) : Result<Nothing>()
}
