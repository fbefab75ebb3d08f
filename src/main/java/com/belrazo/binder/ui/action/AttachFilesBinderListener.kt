/*
 * Defers an attach request until the binder is up to date, then passes every captured destination
 * and mode setting to ActionViewModel.onBinderUpToDate. Both failure events only forward the code
 * and message to the optional callback, and are dropped when it is null.
 */
package com.belrazo.binder.ui.action

import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.Document2
import app.model2.Folder

internal class AttachFilesBinderListener(
    private val controller: BinderController,
    private val board: Board,
    private val creating: Boolean,
    private val files: List<Document2>?,
    private val destBinderId: String,
    private val destFolder: Folder,
    private val destPaths: List<String>,
    private val attachInWorkflowBinder: Boolean,
    private val attachInBinderNote: Boolean,
    private val callback: ResultCallback<List<Document2>>?,
) :
    BinderRepository.BinderEventListener {

    override fun onFailed(errorCode: Int, message: String?) {
        if (callback != null) {
            callback.onError(errorCode, message)
        }
    }

    override fun onUpToDateChanged(isUpToDate: Boolean) {
        // Runs whatever value isUpToDate has. Null files become an empty list, and the
        // CallbackRunner passed along releases the controller when invoked.
        ActionViewModel.onBinderUpToDate(
            board,
            creating,
            files.orEmpty(),
            destBinderId,
            destFolder,
            destPaths,
            attachInWorkflowBinder,
            attachInBinderNote,
            callback,
            CallbackRunner(controller)
        )
    }

    override fun onUpdateFailed(errorCode: Int, message: String?) {
        if (callback != null) {
            callback.onError(errorCode, message)
        }
    }
}
