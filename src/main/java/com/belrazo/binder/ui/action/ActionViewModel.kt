package com.belrazo.binder.ui.action

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import file.FileInfo
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import app.model2.Document2

private const val TAG = "ActionViewModel"

class ActionViewModel<T> : ViewModel() {

    /**
     * Assignees are invited only when the list has entries, while individuals and teams are always
     * invited. onFinish runs only after all three steps finish, in this order, inside the same
     * coroutine.
     */
    private fun sendInviteRequest(
        users: List<String?>?,
        onFinish: (() -> Unit)?
    ) {
        viewModelScope.launch {
            if (!users.isNullOrEmpty()) {
                inviteAssignees(users)
            }
            // The list is passed here even when it is null or empty.
            inviteIndividuals(users)
            inviteTeams()
            onFinish?.invoke()
        }
    }

    class FileUploadCallback : ResultCallback<Document2> {
        override fun onCompleted(doc: Document2?) {
            Log.d(TAG, "uploadFile: success")
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadFile: errorCode=$errorCode, message=$errorMessage")
        }
    }

    class ResourceFileUploadCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: ResultCallback<Document2>,
    ) : ResultCallback<Document2> {
        /**
         * Success and failure both go to the view model together with the caller's callback, which
         * is left to the view model to notify.
         */
        override fun onCompleted(doc: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.onUploadSuccess(fileInfo, doc, callback)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadResourceFile() onError, errorCode={}, message={}", errorCode, errorMessage)
            viewModel.onUploadError(fileInfo, FileUploadError(errorCode, errorMessage), callback)
        }
    }

    class MxFileUploadCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: ResultCallback<Document2>,
    ) : ResultCallback<Document2> {
        override fun onCompleted(doc: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.onUploadSuccess(fileInfo, doc, callback)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadMXFile() onError, errorCode=$errorCode, message=$errorMessage")
            viewModel.onUploadError(fileInfo, FileUploadError(errorCode, errorMessage), callback)
        }
    }

    class WorkflowOutgoingCallback(
        private val callback: (() -> Unit)?,
        private val workflowInteractor: WorkflowInteractor,
        private val viewModel: ActionViewModel<*>
    ) : ResultCallback<Void> {

        /**
         * The caller's callback runs before the interactor's subscriptions are dropped.
         */
        override fun onCompleted(resp: Void?) {
            callback?.invoke()
            workflowInteractor.unsubscribeAll()
        }

        override fun onError(errorCode: Int, message: String?) {
            // On failure, the state is set to FAILED before the error is posted, so observers of
            // workflowEvents already see FAILED.
            workflowInteractor.unsubscribeAll()
            Log.e(TAG, "updateWorkflowOutgoing: errorCode=$errorCode, message=$message")
            viewModel.commitState.value = ActionState.FAILED
            viewModel.workflowEvents.value = ActionError(errorCode, message)
        }
    }

    /**
     * The file is held through an ObjectRef, so the callback reads whatever element the ref holds
     * when the upload finishes.
     */
    class VideoUploadCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: Ref.ObjectRef<FileInfo>,
    ) : ResultCallback<Document2> {
        override fun onCompleted(doc: Document2?) {
            // The large-file alert is dismissed on both success and error.
            viewModel.alertEvents.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
            // A successful upload must carry a document; a null doc throws here. The document is
            // keyed by the file's uuid.
            viewModel.uploadedFiles[fileInfo.element.uuid] = doc!!
            viewModel.fileUpdates.value = fileInfo.element
            viewModel.onFileAttached(doc)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadVideo(), errorCode=$errorCode, message=$errorMessage")
            viewModel.alertEvents.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
            viewModel.onVideoUploadError(fileInfo.element, ActionErrorOne(errorCode, errorMessage))
        }
    }
}
