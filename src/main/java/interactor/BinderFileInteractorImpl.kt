/*
 * Copies binder files with one COPY_FILE request per file, addressed to the file's own binder and
 * carrying the target, folder, name and flags. A counter of unanswered requests and a failure
 * flag, shared by all the answer callbacks, decide the single report: the copies, or the first
 * error.
 */
package interactor

import app.interactor.AttachmentManagerImpl
import app.interactor.ResultCallback
import app.model2.Document2
import app.model2.Folder
import app.protocol.Request
import app.protocol.Response
import com.belrazo.util.Log
import core.AppContext
import upload.UploadManager
import java.util.UUID

/**
 * BinderFileInteractor through the binder's file requests; a copy is one COPY_FILE request per file.
 */
class BinderFileInteractorImpl : AttachmentManagerImpl(), BinderFileInteractor {
    private var uploadManager: UploadManager? = null

    override fun setUploadManager(uploadManager: UploadManager?) {
        this.uploadManager = uploadManager
    }

    /** The copies are reported together once every request has answered; the first failure ends it. */
    override fun copyFiles(files: List<Document2>, toBinderId: String?, folder: Folder?, names: List<String>?,
                           serviceOwner: Boolean, suppressFeed: Boolean, extraParams: Map<String, Any?>?,
                           callback: ResultCallback<List<Document2>>?) {
        // Filled in the order the answers arrive, not the order of the files.
        val copies = ArrayList<Document2>()
        // For example, three files start it at 3; it drops to 2, 1 and 0 as copies return, and
        // success is reported at 0.
        var pending = files.size
        // Set by the first failed answer, so onError fires once and later answers are dropped.
        var failed = false
        // No request would ever bring the counter to zero, so an empty list succeeds at once.
        if (pending == 0) {
            callback?.onSuccess(copies)
            return
        }
        files.forEachIndexed { index, file ->
            val req = Request("COPY_FILE")
            req.setRequestId(UUID.randomUUID().toString())
            req.setObjectId(file.objectId)
            req.put("file_ids", listOf(file.itemId))
            if (toBinderId != null) {
                req.put("to_board_id", toBinderId)
            }
            names?.getOrNull(index)?.let { req.put("name", it) }
            if (folder != null) {
                req.setFolderId(folder.id)
            }
            req.put("service_owner", serviceOwner)
            req.put("suppress_feed", suppressFeed)
            extraParams?.forEach { (key, value) -> req.put(key, value) }
            uploadManager?.trackRequest(req)
            Log.d(TAG, "copyFiles: req={}", req)
            AppContext.getSdkClient().sendRequest(req) { response, _ ->
                if (response.status == Response.ResponseStatus.PENDING || failed) {
                    return@sendRequest
                }
                if (!response.isSuccess) {
                    failed = true
                    callback?.onError(response.errorCode, response.errorMessage)
                    return@sendRequest
                }
                val copy = Document2()
                // The copy's binder is the target, or the source binder when there is no target;
                // its item id is the first returned file id, or null if there is none.
                copy.setObjectId(toBinderId ?: file.objectId)
                copy.setItemId(response.data?.getStringList("file_ids")?.firstOrNull())
                copies.add(copy)
                pending--
                if (pending == 0) {
                    callback?.onSuccess(copies)
                }
            }
        }
    }

    companion object {
        private const val TAG = "BinderFileInteractor"
    }
}
