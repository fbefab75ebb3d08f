/*
 * Resumes the suspended caller once for each result: with the token on success, or with null after
 * a debug log on error. The error code therefore never reaches the caller.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Callback of generating a view token.
 *
 * @param continuation to resume token or null.
 */
internal class GenerateViewTokenCallback(
    private val continuation: Continuation<String?>,
) :
    ResultCallback<String> {

    override fun onSuccess(viewToken: String) {
        Log.d(
            "ActionViewModel", "generateViewToken: success"
        )
        continuation.resume(viewToken)
    }

    /**
     * A null message is still formatted, appearing in the log as the text null.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.d(
            "ActionViewModel", "generateViewToken: errorCode=%s, message=%s".format(errorCode, message)
        )
        continuation.resume(null)
    }
}
