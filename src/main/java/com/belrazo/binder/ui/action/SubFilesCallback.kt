/*
 * Turns a file listing into a unique name for the wrapped callback. The name is derived by
 * FilePermissions.getUniqueName from the existing name and the listed files.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import app.model2.Document2
import app.util2.FilePermissions

internal class SubFilesCallback(
    private val callback: ResultCallback<String>,
    private val existing: String,
) :
    ResultCallback<List<Document2?>?> {

    override fun onSuccess(files: List<Document2?>?) {
        callback.onSuccess(FilePermissions.getUniqueName(existing, files))
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message
        )
        // Errors still go through onSuccess, with a null name.
        callback.onSuccess(null)
    }
}
