package files

/**
 * Lets a content list offer folders to pick.
 */
interface FolderActionHandler {
    fun setFolderEnabled(isSelectFolders: Boolean)
}
