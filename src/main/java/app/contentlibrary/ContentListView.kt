package app.contentlibrary

import app.mvp.BaseView
import app.model2.BaseObject
import app.model2.Board
import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.UserBinder

/**
 * BinderContentPresenter calls onBinderObjectReady on deletion or sync failure, and calls
 * onLoadError on load errors.
 */
interface ContentListView : BaseView {
    fun onBinderSelected(targetBinder: UserBinder)
    fun onBinderObjectReady(binderObject: Board)
    fun onFileOperation(binderFile: Document2, operation: Int)
    fun onError(errorCode: Int, errorMsg: String?)
    fun close()
    fun onActionError(errorCode: Int, msg: String)
    fun onTransactionOpened(binderTransaction: Transaction)
    fun onTodoOpened(binderTodo: TodoItem)
    fun showItems(items: List<BaseObject>)
    fun showSearchResults(items: List<BaseObject>, isLoadMore: Boolean)
    /**
     * Unlike onError, the message here may be null.
     */
    fun onLoadError(errorCode: Int, errorMsg: String?)
}
