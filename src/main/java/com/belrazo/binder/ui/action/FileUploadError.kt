/*
 * ActionError2 for failed uploads; a null message becomes an empty string and the third argument
 * is always null.
 */
package com.belrazo.binder.ui.action

class FileUploadError(errorCode: Int, message: String?) : ActionError2(errorCode, message ?: "", null)
