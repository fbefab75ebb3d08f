package com.belrazo.binder.ui.action

import app.upload.ContentUploader

/**
 * Hooks the hosting app may register: the listener told about files copied into an action's
 * attachments (none unless one is set).
 */
object ClientListeners {
    private var fileCopyListener: ContentUploader? = null

    @JvmStatic
    fun getFileCopyListener(): ContentUploader? = fileCopyListener

    @JvmStatic
    fun setFileCopyListener(listener: ContentUploader?) {
        fileCopyListener = listener
    }
}
