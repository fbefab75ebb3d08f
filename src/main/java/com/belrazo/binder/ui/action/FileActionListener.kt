/*
 * Single-method listener that AttachmentAdapter passes to each FileViewHolder; it receives a
 * FileInfo that may be null.
 */
package com.belrazo.binder.ui.action

import app.files.FileInfo

interface FileActionListener {
    fun onFileRemoved(fileInfo: FileInfo?)
}
