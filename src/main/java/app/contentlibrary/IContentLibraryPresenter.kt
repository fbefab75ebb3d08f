package app.contentlibrary

import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction
import files.PageElementsDataProvider

/**
 * The contract ContentLibraryPresenter implements. ContentLibraryListFragment2 holds it as a
 * ContentListPresenter and calls it under those names; they reach the members below.
 */
interface IContentLibraryPresenter : ContentListPresenter, PageElementsDataProvider {
    fun openTransaction(binderTransaction: Transaction)
    fun openFile(binderFile: Document2, fileType: Int)
    fun reload()
    fun setESignEnabled(isSelectESign: Boolean)
    fun setFolderEnabled(isSelectFolders: Boolean)
    fun setSupportType(type: Int)
    fun setInWorkflow(isInWorkflow: Boolean)
    fun updateOrgId(orgId: String)
    fun shareFile(binderFile: Document2)
    fun onViewCreate(contentView: ContentLibraryView?)

    override fun attachView(view: ContentListView?) {
        onViewCreate(view as ContentLibraryView?)
    }

    override fun loadItems() {
        reload()
    }

    /** A plain open: fileType 0 makes the view show the file. */
    override fun openFile(binderFile: Document2) {
        openFile(binderFile, 0)
    }

    /** The view gets the operation back through showFile once the file's binder is loaded. */
    override fun performFileOperation(binderFile: Document2, operation: Int) {
        openFile(binderFile, operation)
    }

    override fun showTransaction(binderTransaction: Transaction) {
        openTransaction(binderTransaction)
    }

    override fun showTodo(binderTodo: TodoItem) {
        openTodo(binderTodo)
    }

    override fun selectOrganization(orgId: String) {
        updateOrgId(orgId)
    }

    override fun setGroupId(groupId: String) {
        updateOrgId(groupId)
    }

    override fun setWorkflowMode(isInWorkflow: Boolean) {
        setInWorkflow(isInWorkflow)
    }

    override fun setEsignEnabled(isSelectESign: Boolean) {
        setESignEnabled(isSelectESign)
    }

    /** The fragment's filter values are the support-type bits. */
    override fun setFilterType(type: Int) {
        setSupportType(type)
    }
    /** Client resources are files: the mode lists the library's files. */
    override fun setClientResourceMode(value: Boolean) {
        setFileEnabled(value)
    }

    /** Picking for a new action: what is listed is the filter type the fragment sets next. */
    override fun setForAddAction(value: Boolean) {
    }

    // The content library only picks items: it has no view types and offers no delete, download,
    // move, share or upload actions, so these switches change nothing here.
    override fun setViewType(type: Int) {
    }

    override fun setDeleteEnabled(value: Boolean) {
    }

    override fun setDownloadEnabled(value: Boolean) {
    }

    override fun setMoveEnabled(value: Boolean) {
    }

    override fun setShareEnabled(value: Boolean) {
    }

    override fun setUploadEnabled(value: Boolean) {
    }
}
