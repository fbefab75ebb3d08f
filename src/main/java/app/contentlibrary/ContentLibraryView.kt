package app.contentlibrary

import app.model2.BaseObject
import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.UserBinder

/**
 * The view ContentLibraryPresenter talks to; ContentLibraryListFragment2 implements it. The
 * presenter's names reach the ContentListView members the fragment implements.
 */
interface ContentLibraryView : ContentListView {
    fun openTransaction(template: Transaction)
    fun openTodo(binderTodo: TodoItem)

    fun showTransaction(binderTransaction: Transaction) {
        openTransaction(binderTransaction)
    }

    fun showTodo(binderTodo: TodoItem) {
        openTodo(binderTodo)
    }

    override fun onTransactionOpened(binderTransaction: Transaction) {
        openTransaction(binderTransaction)
    }

    override fun onTodoOpened(binderTodo: TodoItem) {
        openTodo(binderTodo)
    }

    override fun onActionError(errorCode: Int, msg: String) {
        onError(errorCode, msg)
    }

    /** The links of a file (or signature file) are ready to view it. */
    fun <T> onFileUrlsLoaded(entity: T, viewUrl: String?, pictureUrl: String?, downloadUrl: String?)

    fun <T> onFileUrlsLoadFailed(entity: T, code: Int, message: String?)

    /** fileType is the operation the presenter was asked for (0 = view the file). */
    fun showFile(binderFile: Document2, fileType: Int) {
        onFileOperation(binderFile, fileType)
    }

    fun onLoadBindersFailed(errorCode: Int, message: String?) {
        onError(errorCode, message)
    }

    fun showContents(items: List<Any>) {
        showItems(items.map { it as BaseObject })
    }

    fun showSearchResult(items: List<Any>, loadMore: Boolean) {
        showSearchResults(items.map { it as BaseObject }, loadMore)
    }

    /** After a copy the target binder is opened. */
    fun onFileCopied(targetBinder: UserBinder) {
        onBinderSelected(targetBinder)
    }

    fun onCopyFailed(errorCode: Int, message: String?) {
        onActionError(errorCode, message ?: "")
    }
}
