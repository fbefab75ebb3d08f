/*
 * Holds a count of unattached files; equality compares that count.
 */
package com.belrazo.binder.ui.action

data class FileLimitReachedError(val unattachedFilesCount: Int)
