package files

import app.model2.Document2

/**
 * Acts on a file picked from a content list: opens it for an operation or shares it.
 */
interface FileActionHandler {
    fun openFile(binderFile: Document2, fileType: Int)
    fun shareFile(binderFile: Document2)
}
