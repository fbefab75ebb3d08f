package transfer

import fileupload.UploadingFileManager

/**
 * The uploads of attachments that are dropped before they finish: the upload request is no longer
 * followed (its file, once uploaded, goes with the temporary binder it was uploaded to).
 */
object UploadManager {

    @JvmStatic
    fun cancel(requestId: String?) {
        if (requestId.isNullOrEmpty()) {
            return
        }
        UploadingFileManager.removeByRequestId(requestId)
    }
}
