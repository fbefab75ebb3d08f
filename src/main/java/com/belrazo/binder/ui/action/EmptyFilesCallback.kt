/*
 * Serves as the callback for a file listing whose result is not needed. Success, with any list or
 * null, is ignored, and only a failure leaves a trace, in the error log.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import app.model2.Document2

internal class EmptyFilesCallback : ResultCallback<List<Document2?>?> {

    override fun onSuccess(existingFiles: List<Document2?>?) {
        // Nothing.
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "ActionViewModel",
            "subscribeSubFiles(), errorCode={}, message={}",
            errorCode,
            message
        )
    }
}
