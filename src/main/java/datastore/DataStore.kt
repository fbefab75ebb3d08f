/*
 * Resolves a path under a datastore subfolder of the app's internal files directory, without
 * creating anything on disk.
 */
package datastore

import android.content.Context
import java.io.File

internal fun Context.dataStoreFile(fileName: String): File {
    return File(applicationContext.filesDir, "datastore/$fileName")
}
