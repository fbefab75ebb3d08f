package utils

import app.model2.Document2

/**
 * Names for files copied into a list that already has files: a name that is taken gets a counter
 * before its extension ("report.pdf" -> "report (1).pdf"), also against the names given to the
 * files before it.
 */
object BinderFileUtil {

    @JvmStatic
    fun getNewFileNames(files: List<Document2>, existingNames: List<String>): List<String> {
        val taken = existingNames.toMutableSet()
        val names = mutableListOf<String>()
        for (file in files) {
            val fileName = file.name ?: ""
            val baseName = fileName.substringBeforeLast('.')
            val extension = fileName.substring(baseName.length)
            var newFileName = fileName
            var index = 1
            while (taken.contains(newFileName)) {
                newFileName = "$baseName ($index)$extension"
                index++
            }
            taken.add(newFileName)
            names.add(newFileName)
        }
        return names
    }
}
