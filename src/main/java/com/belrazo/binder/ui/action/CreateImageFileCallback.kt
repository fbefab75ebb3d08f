/*
 * Records the outcome of creating one image file. Success stores and announces the document, and
 * failure marks that file as errored.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.files.FileInfo
import app.interactor.ResultCallback
import app.model2.Document2

internal class CreateImageFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: FileInfo,
) :
    ResultCallback<Document2?> {

    override fun onSuccess(document: Document2?) {
        Log.d("ActionViewModel", "createImageFile() onCompleted")
        // Stored under the file's uuid before fileUpdates changes; a null document throws here.
        viewModel.uploadedFiles[fileInfo.uuid] = document!!
        viewModel.fileUpdates.value = fileInfo
        viewModel.onFileAttached(document)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "ActionViewModel",
            "createImageFile() onError, errorCode={}, message={}",
            errorCode,
            message
        )
        // Code and message are wrapped so that the error stays tied to this file.
        val errorEx = ErrorException(errorCode, message)
        viewModel.addErrorFile(fileInfo, errorEx)
    }
}
