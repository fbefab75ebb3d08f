/*
 * Tracks the files of one board through a server subscription. subscribeFiles2 drops any previous
 * subscription, then sends a RETRIEVE_LIST subscribe request. Its first response seeds the files
 * map, and later pushes are applied as per-file add, update and delete operations. The current
 * subscription id lives in requestId, which unsubscribeFiles and reset use to tear it down.
 * Changes reach the optional listener in batches, with each file first passed through shouldAccept
 * so subclasses can narrow what is reported.
 */
package app.workspace

import android.text.TextUtils
import core.AppContext
import app.client.SdkClient
import app.interactor.BinderFolderService
import app.interactor.ResultCallback
import app.model2.BaseObject
import app.model2.BinderPage
import app.model2.Board
import app.model2.Document2
import app.model2.Folder
import app.protocol.Request
import app.protocol.Response
import com.belrazo.util.Log
import java.util.UUID

/**
 * Data model for all folders
 *
 * @param binder the binder whose files are tracked
 * @param listener receives file and folder changes
 */
open class FolderModel(val binder: Board, private val listener: BinderFolderService.FileFolderBaseListener?) {
     /**
      * Maps file id to Document2. Insertion order is kept, so the list given to the subscribe
      * callback follows the order in which the server listed the ids.
      */
     private val files = LinkedHashMap<String, Document2>()

     protected var requestId: String? = null

    /**
     * Applies one pushed change set. A null response is only logged and a non-success status is
     * ignored, so neither reaches the listener.
     */
    private fun handleFilesUpdate(resp: Response?) {
        if (resp == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        Log.d(TAG, "handleFilesUpdate(),  response = {}", resp);
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
            val data = resp.getData()
            var added: ArrayList<Document2>? = null
            var updated: ArrayList<Document2>? = null
            var removed: ArrayList<Document2>? = null
            if (data != null) {
                data.datasWithKey("files")?.forEach { entry ->
                    val fileId = entry.stringValueWithKey("id")
                    val op = entry.stringValueWithKey("operation")
                    if ("ADD" == op) {
                        // An ADD reuses the object already held for that id, or builds a new
                        // Document2 bound to this board.
                        var fileObject = files.get(fileId)
                        if (fileObject == null) {
                            fileObject = Document2()
                            fileObject.setId(fileId)
                            fileObject.setObjectId(binder.getObjectId())
                        }

                        if (added == null) {
                            added = ArrayList<Document2>()
                        }
                        if (shouldAccept(fileObject)) {
                            added!!.add(fileObject)
                        }
                    } else if ("UPDATE" == op) {
                        // UPDATE entries for unknown ids are ignored entirely, including any
                        // upload event they carry.
                        val fileObject = files.get(fileId)
                        if (fileObject != null) {
                            if (updated == null) {
                                updated = ArrayList<Document2>()
                            }

                            if (shouldAccept(fileObject)) {
                                updated!!.add(fileObject)
                            }

                            // The event is applied after the object was put into updated. The list
                            // holds the same object, so the listener, called after the loop, sees
                            // the new status and progress.
                            entry.dataWithKey("event")?.let { fileEvent ->
                                val eventName = fileEvent.stringValueWithKey("name")
                                // Example: an UPLOADING event with progress 42.0 sets status 10
                                // and stores 42.0f. DONE forces progress to 100, while ERROR and
                                // the invalid-password case change only the status.
                                if ("FILE_UPLOAD" == eventName) {
                                    val uploadStatus = fileEvent.stringValueWithKey("upload_status")
                                    if ("UPLOADING" == uploadStatus) {
                                        // progress update
                                        val progressValue = fileEvent.doubleValueWithKey("progress")
                                        fileObject.setCovertStatus(10)
                                        fileObject.setProgress(progressValue.toFloat())
                                    } else if ("DONE" == uploadStatus) {
                                        fileObject.setCovertStatus(30)
                                        fileObject.setProgress(100.0f)
                                    } else if ("ERROR" == uploadStatus) {
                                        fileObject.setCovertStatus(40)
                                    } else if ("CONVERT_INVALID_PASSWORD" == uploadStatus) {
                                        fileObject.setCovertStatus(80)
                                    }
                                } else if ("FILE_CONVERT_STATUS_CHANGED" == eventName) {
                                    // A convert-status event copies the server's integer status as
                                    // is, with no mapping.
                                    val status = fileEvent.intValueWithKey("file_convert_status")
                                    fileObject.setCovertStatus(status)
                                }
                            }
                        }

                    } else if ("DELETE" == op) {
                        // The file leaves the map even when shouldAccept rejects it. Rejection
                        // only keeps it out of the listener batch.
                        val fileObject = files.remove(fileId)
                        if(fileObject!=null) {
                            if (removed == null) {
                                removed = ArrayList<Document2>()
                            }

                            if (shouldAccept(fileObject)) {
                                removed!!.add(fileObject)
                            }
                        }
                    } else if ("PAGE_CREATE" == op
                        || "PAGE_UPDATE" == op) {
                        // pass
                    } else if("PAGE_DELETE" == op) {

                    }
                }

                // check if folder updated
                if (data.boolValueWithKey("file_order_update")) {
                    // the folder has been updated
                    listener?.onFolderChanged(null);
                }

                // Both order flags are reported before any file batch below. onRefresh fires on a
                // page order change whether or not the push carried file entries.
                if (data.boolValueWithKey("page_order_update")) {
                    listener?.onRefresh()
                }
            }

            // Added and updated files both go to onFilesChanged as two separate calls, added
            // first. Removals come last through onFilesRemoved.
            if (added?.isNotEmpty() == true) {
                listener?.onFilesChanged(added!!)
            }

            if (updated?.isNotEmpty() == true) {
                listener?.onFilesChanged(updated!!)
            }

            if (removed?.isNotEmpty() == true) {
                listener?.onFilesRemoved(removed!!)
            }
        }
    }

    /**
     * Handles the initial reply: every id not yet held gets a placeholder Document2 stored in
     * files, then the callback receives all held files. A null response returns without calling
     * the callback. An error passes the server's code and description through.
     */
    private fun handleFilesResponse(resp: Response?, callback: ResultCallback<List<BaseObject>>?) {
        if (resp == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
            val fileIds = resp.getStringArray("data")
            if (fileIds != null) {
                for (fileId in fileIds) {
                    if (files.get(fileId) == null) {
                        val fileObject = Document2()
                        fileObject.setId(fileId)
                        fileObject.setObjectId(binder.getObjectId())

                        // hold it
                        files.put(fileId, fileObject)
                    }
                }

                // subscribeFiles2 clears the map before subscribing, so this list normally holds
                // just the ids from this reply.
                callback?.onCompleted(files.values.toList())
            } else
                callback?.onCompleted(emptyList())
        } else {
            callback?.onError(resp.getErrorCode(), resp.getErrorDescription())
        }
    }

    /**
     * Should accept
     */
    open fun shouldAccept(entity: BaseObject): Boolean {
        // The default accepts everything. An override filters every add, update and delete batch,
        // but not the files map or the initial callback list.
        return true
    }

    /**
     * Reset folder model
     */
    open fun reset() {
        // Cancels the server subscription, then forgets all held files. The listener is not told
        // about the cleared files.
        unsubscribeFiles()
        files.clear()
    }

    protected fun unsubscribeFiles() {
        // Does nothing when no subscription is active. Clearing requestId afterwards makes a
        // repeated call do nothing.
        if (!TextUtils.isEmpty(requestId)) {
            AppContext.getSdkClient().unsubscribe(requestId!!)

            requestId = null
        }
    }

    /**
     * Subscribe files
     */
    open fun subscribeFiles2(parent: Folder?, callback: ResultCallback<List<BaseObject>>?) {
        // Any previous subscription is cancelled and its files forgotten before a new one starts.
        unsubscribeFiles()
        files.clear()

        val req = Request("RETRIEVE_LIST")
        val reqId = UUID.randomUUID().toString()
        requestId = reqId

        // The handler is registered before subscribe is sent, so a fast reply under this id
        // already finds it. onResponse handles the one-time list, and onUpdate handles every later
        // push.
        AppContext.getSdkClient().registerSubscription(reqId, object : SdkClient.ExtendedErrorCallback {
            override fun onUpdate(resp: Response, requestId: String) {
                handleFilesUpdate(resp)
            }

            override fun onResponse(resp: Response, requestId: String) {
                handleFilesResponse(resp, callback)
            }
        })


        req.setRequestId(reqId);
        // When a parent folder is given, its id goes on the request as item id. The board object
        // id is always set.
        parent?.let {
            req.setItemId(it.id)
        }

        req.setObjectId(binder.getObjectId())
        req.setSubscribe(true)
        req.addDataItem("property", "files");
        Log.i(TAG, "subscribeFiles(), req=$req");
        AppContext.getSdkClient().subscribe(req);
    }

    open fun listFolders(
        parent: Folder?,
        callback: ResultCallback<List<BinderPage>>?
    ){
        // Calling the base version throws NotImplementedError, so a subclass that needs folder
        // listing must override it.
        TODO("Not supported")
    }

    companion object {
        private const val TAG = "FolderModel"
    }
}
