/*
 * Counts client resources by fetching the organization's content library binders on a background
 * executor, counting the non-default ones and adding the number of non-attachment documents in the
 * default binder. Each callback-based API is wrapped in suspendCancellableCoroutine, so
 * getCRCountForRoot runs the steps one after another in viewModelScope. The fetch comes first,
 * then a wait until the default binder reports it is up to date, and then the document count. The
 * sum is posted to crCount only when a default binder exists.
 */
package app.actionitems

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import executor.BackgroundExecutor
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.UserBinderInteractorImpl
import app.model2.Board
import app.model2.Document2
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * ViewModel holding the Client Resources count.
 * Uses checkUpToDate + queryItemCount on the default binder.
 */
class ClientResourcesViewModel : ViewModel() {

    /**
     * Written only by getCRCountForRoot; it keeps its previous value when the fetch fails or no
     * binder is marked default.
     */
    val crCount = MutableLiveData<Int>()

    private suspend fun queryItemCount(defaultBinder: Board): Int =
        suspendCancellableCoroutine { cont ->
            val mgr = AttachmentManagerImpl()
            mgr.setBinder(defaultBinder, null, null)
            mgr.fetchAttachments(null, object : ResultCallback<List<Document2>> {
                override fun onSuccess(docs: List<Document2>?) {
                    // Counts only documents whose isAttachment is false, so 5 documents with 2
                    // attachments give 3; a null list gives 0.
                    cont.resume(docs?.count { !it.isAttachment } ?: 0, null)
                }
                override fun onError(errorCode: Int, message: String) {
                    // A failed listing counts as 0 rather than failing the whole total.
                    cont.resume(0, null)
                }
            })
            // Ends the files subscription setBinder made; the list request does not depend on it.
            mgr.close()
        }

    private suspend fun checkUpToDate(defaultBinder: Board): Boolean {
        val controller = BinderController(defaultBinder)
        // Released once the check has its answer or is cancelled, which ends the members
        // subscription that start made.
        return try {
            // Resumes true on the first up-to-date report and false on an update failure or a
            // general failure.
            suspendCancellableCoroutine { cont ->
                controller.setListener(object : BinderRepository.BinderEventListener {
                    override fun onUpToDateChanged(isUpToDate: Boolean) {
                        // Resumes once, on the first change reporting the binder up to date.
                        if (isUpToDate && cont.isActive) cont.resume(true, null)
                    }
                    override fun onUpdateFailed(code: Int, message: String?) {
                        if (cont.isActive) cont.resume(false, null)
                    }
                    override fun onFailed(code: Int, message: String?) {
                        cont.resume(false, null)
                    }
                })
                // Started after the listener is set so that events raised by start have a
                // receiver.
                controller.start(defaultBinder.boardId, null)
            }
        } finally {
            controller.cleanup()
        }
    }

    private suspend fun fetchResources(): List<Board>? =
        suspendCancellableCoroutine { cont ->
            BackgroundExecutor.execute(Runnable {
                val sdk = UserBinderInteractorImpl()
                sdk.retrieveContentLibraryBinders2(
                    MyProfileInteractorImpl.getInstance().orgId,
                    null, false, false, true,
                    object : ResultCallback<List<Board>> {
                        override fun onSuccess(binders: List<Board>?) {
                            cont.resume(binders, null)
                        }
                        override fun onError(errorCode: Int, message: String?) {
                            // An error resumes with null, which getCRCountForRoot treats as
                            // nothing to count.
                            cont.resume(null, null)
                        }
                    })
                sdk.close()
            }, null, 10)
        }

    /** Loads the CR count for the root folder into [crCount]. */
    fun getCRCountForRoot() {
        viewModelScope.launch {
            val binders = fetchResources()
            // Example: binders [D(default), A, B] give folderCount 2; if D holds 3 non-attachment
            // documents, crCount becomes 5.
            val folderCount = binders?.count { !it.isDefault } ?: 0
            // Returns without touching crCount when the fetch failed or no binder is marked
            // default.
            val defaultBinder = binders?.firstOrNull { it.isDefault } ?: return@launch

            // The result is ignored, so a failed check still goes on to the count; the step only
            // delays counting until the check ends.
            checkUpToDate(defaultBinder)
            val defaultCount = queryItemCount(defaultBinder)
            crCount.value = folderCount + defaultCount
        }
    }
}
