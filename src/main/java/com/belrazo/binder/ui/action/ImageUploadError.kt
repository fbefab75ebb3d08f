package com.belrazo.binder.ui.action

/**
 * A picture that could not be added (too large, or the upload failed), with the server code and
 * message.
 */
class ImageUploadError(errorCode: Int, message: String?) : ActionError2(errorCode, message ?: "", null)
