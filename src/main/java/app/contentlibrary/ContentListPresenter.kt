package app.contentlibrary

import app.mvp.Presenter
import app.model2.Board
import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction

/**
 * Drives a content list for a Board. Results and errors go back through ContentListView.
 */
interface ContentListPresenter : Presenter<ContentListView, Board> {
    fun loadItems()
    fun setViewType(type: Int)
    fun setDeleteEnabled(value: Boolean)
    fun setDownloadEnabled(value: Boolean)
    fun setMoveEnabled(value: Boolean)
    fun setShareEnabled(value: Boolean)
    fun setUploadEnabled(value: Boolean)
    fun openFile(binderFile: Document2)
    fun openTodo(binderTodo: TodoItem)
    /**
     * ContentLibraryListFragment passes 0 as the operation for a plain file click.
     */
    fun performFileOperation(binderFile: Document2, operation: Int)
    fun showTransaction(binderTransaction: Transaction)
    fun selectOrganization(orgId: String)
    fun setWorkflowMode(isInWorkflow: Boolean)
    fun search(keyword: String, isLoadMore: Boolean)
    fun showTodo(binderTodo: TodoItem)
    fun setEsignEnabled(value: Boolean)
    fun setFileEnabled(value: Boolean)
    fun setTransactionEnabled(value: Boolean)
    fun setTodoEnabled(value: Boolean)
    fun setFilterType(type: Int)
    fun setGroupId(groupId: String)
    fun setClientResourceMode(value: Boolean)
    fun setForAddAction(value: Boolean)
}
