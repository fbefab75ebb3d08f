package com.belrazo.binder.ui.action

import file.FileInfo

/**
 * Receives the file removed from the attachment list. The argument may be null.
 */
interface FileActionListener {
    fun onFileRemoved(fileInfo: FileInfo?)
}
