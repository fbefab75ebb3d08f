/*
 * Keeps an in-memory map from request id to file id for requests that upload files, so pending
 * uploads can be tracked and dropped. Entries are added through trackRequest or putRequestFile.
 * They are removed by request id, by file id, on cancel, or all at once through clear, and isEmpty
 * tells whether any remain. The map has no locking of its own.
 */
package fileupload

import app.callbacks.ApiCallbacks
import core.AppContext
import com.belrazo.util.Log
import app.protocol.Request
import app.model2.Document2
import app.interactor.ResultCallback
import java.util.UUID

internal object UploadingFileManager {
    private val requestFileIds = mutableMapOf<String, String>()
    
    fun trackRequest(req: Request) {
        putRequestFile(req, req.uploadFileId())
    }

    fun putRequestFile(req: Request, fileId: String) {
        // Requests that are not uploads are ignored, and a repeated request id overwrites its
        // earlier file id.
        if(req.isFileUploading()) {
            Log.d("FileUploadingMgr", "put: ${req.requestId} into it")
            requestFileIds[req.requestId] = fileId
        }
    }

    fun removeByRequestId(requestId: String) {
        if(requestFileIds.remove(requestId) != null) {
            Log.d("FileUploadingMgr", "removeByRequestId: $requestId removed")
        }
    }
    fun removeByFileId(fileId: String) {
        // Matches are gathered first and removed afterwards, because removing entries while
        // iterating the map with forEach would throw ConcurrentModificationException. Every
        // request tied to the file id is removed.
        val removedRequestIds = mutableMapOf<String, String>()
        requestFileIds.forEach {
            if(it.value == fileId) {
                removedRequestIds[it.key] = it.value
            }
        }
        removedRequestIds.forEach {
            if(requestFileIds.remove(it.key) != null) {
                Log.d("FileUploadingMgr", "removeByFileId: ${it.key} removed")
            }
        }
    }

    fun cancelUpload(file: Document2, callback: ResultCallback<Void>) {
        Log.d("FileUploadingMgr", "cancelUploadingFile: file=$file")
        val req = Request("CANCEL_UPLOAD_FILE").apply { 
            requestId = UUID.randomUUID().toString() 
            binderId = file.binderId
            addParameter("files", listOf(file.id))
        }
        // Local tracking is dropped before the cancel request is sent, so isEmpty reflects the
        // cancel whatever the server replies.
        removeByFileId(file.id)
        AppContext.getInstance().send(req, ApiCallbacks.wrap(callback))
    }

    fun clear() {
        Log.d("FileUploadingMgr", "clear: ")
        requestFileIds.clear()
    }

    fun isEmpty(): Boolean {
        Log.d("FileUploadingMgr", "isEmpty: ${requestFileIds.isEmpty()}")
        return requestFileIds.isEmpty()
    }
}
