/*
 * These helpers read a request's upload file id, which is empty when absent, and tell whether its
 * type uploads a file.
 */
package fileupload

import app.protocol.Request

internal fun Request.uploadFileId(): String {
    return details?.optString("upload_file_id") ?: ""
}
internal fun Request.isFileUploading(): Boolean {
    return type == "CREATE_FILE" || type == "UPLOAD_ORIGINAL_FILE"
}
