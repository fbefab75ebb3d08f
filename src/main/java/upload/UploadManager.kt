package upload

import app.protocol.Request
import fileupload.UploadingFileManager

/**
 * The one tracker of the transfers (uploads, copies) that are sent to a binder: their requests are
 * followed until they finish.
 */
class UploadManager private constructor() {

    fun trackRequest(req: Request) {
        UploadingFileManager.trackRequest(req)
    }

    companion object {
        private val instance = UploadManager()

        @JvmStatic
        fun getInstance(): UploadManager = instance
    }
}
