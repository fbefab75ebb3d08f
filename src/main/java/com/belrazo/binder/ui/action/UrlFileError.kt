package com.belrazo.binder.ui.action

/**
 * A link that could not be added as an attachment, with the server code and message.
 */
class UrlFileError(errorCode: Int, message: String?) : ActionError2(errorCode, message ?: "", null)
