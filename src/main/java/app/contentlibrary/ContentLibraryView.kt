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

    /** fileType is the operation the presenter was asked for (0 = view the file). */
    fun showFile(binderFile: Document2, fileType: Int) {
        onFileOperation(binderFile, fileType)
    }

    override fun showError(errorCode: Int, message: String?) {
        onError(errorCode, message)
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
