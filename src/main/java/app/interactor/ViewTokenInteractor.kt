package app.interactor

import android.text.TextUtils
import com.belrazo.util.Log
import core.AppContext
import app.model2.Binder2
import app.model2.Board
import app.model2.TodoItem
import app.model2.Transaction
import app.protocol.Request
import app.protocol.Response
import java.util.UUID

class ViewTokenInteractor {
    private val TAG = "ViewTokenInteractor"

    /**
     * Reading this before setViewToken has been called throws
     * UninitializedPropertyAccessException, so readBinder's request path needs the token to be set
     * first.
     */
    private lateinit var viewToken: String

    /**
     * Cached board; nothing shown here clears it, so after the first success every lookup skips
     * the network request.
     */
    private var accessBinder: Board? = null

    // Stores the board named by "access_board_id" in the response and reports it to the callback
    private fun handleBoardResponse(
        interactor: ViewTokenInteractor,
        callback: ResultCallback<Board>?,
        resp: Response,
        boardId: String?
    ) {
        if (resp.status == Response.ResponseStatus.SUCCESS) {
            val data = resp.data
            // Only the "access_board_id" entry is used; if it is missing, accessBinder stays null
            // and the 404 branch below runs.
            data?.keys?.forEach { key ->
                if (key == "access_board_id") {
                    interactor.accessBinder = Board(data.getValue(key))
                }
            }
            interactor.accessBinder?.let { board ->
                callback?.onSuccess(board)
            } ?: run {
                callback?.onError(404, "cannot access the board")
            }
        } else {
            // A failed request leaves accessBinder null, so a later call sends the request again.
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    fun findESignObject(sequence: Long, callback: ResultCallback<Binder2>?) {
        Log.d(TAG, "findESignObject: ")
        // With a cached board, the e-sign objects are loaded through a fresh AttachmentManagerImpl
        // and filtered by ESignObjectCallback.
        if (accessBinder != null) {
            val attachmentManager = AttachmentManagerImpl()
            attachmentManager.init(accessBinder!!, null, null)
            attachmentManager.loadESignObject(ESignObjectCallback(callback, sequence))
        } else {
            readBinder(null, object : ResultCallback<Board> {
                override fun onSuccess(resp: Board?) {
                    // This retry cannot loop, because readBinder reports success only after
                    // accessBinder has been set, so the second call takes the cached branch.
                    this@ViewTokenInteractor.findESignObject(sequence, callback)
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    callback?.onError(errCode, errMsg)
                }

            })
        }
    }

    fun findTodoObject(sequence: Long, callback: ResultCallback<TodoItem>?) {
        Log.d(TAG, "findTodoObject: sequence=$sequence")
        if (accessBinder != null) {
            val todoListController = BinderTodoListInteractorImpl()
            todoListController.init(accessBinder!!, null)
            todoListController.retrieveAllTodos(TodoObjectCallback(callback, sequence))
        } else {
            readBinder(null, object : ResultCallback<Board> {
                override fun onSuccess(resp: Board?) {
                    this@ViewTokenInteractor.findTodoObject(sequence, callback)
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    callback?.onError(errCode, errMsg)
                }

            })
        }
    }

    fun findTransactionObject(sequence: Long, callback: ResultCallback<Transaction>?) {
        Log.d(TAG, "findTransactionObject: sequence=$sequence")
        if (accessBinder != null) {
            // Transactions are loaded through a BinderController built on the cached board, then
            // narrowed to one by sequence.
            val controller = BinderController(accessBinder!!)
            controller.loadTransactions(TransactionObjectCallback(callback, sequence))
        } else {
            readBinder(null, object : ResultCallback<Board> {
                override fun onSuccess(resp: Board?) {
                    this@ViewTokenInteractor.findTransactionObject(sequence, callback)
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    callback?.onError(errCode, errMsg)
                }

            })
        }
    }

    /**
     * Nothing checks the token for emptiness; it is sent as the access_token parameter.
     */
    fun setViewToken(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    fun readBinder(domain: String?, callback: ResultCallback<Board>?) {
        Log.d(TAG, "readBinder: ")
        // A cached board is returned at once, so the domain argument only matters for the first
        // request.
        if (accessBinder != null) {
            callback?.onSuccess(accessBinder!!)
        } else {
            val req = Request("READ_BOARD_BY_ACCESS_TOKEN")
            // Every request gets a random UUID as its id.
            req.requestId = UUID.randomUUID().toString()
            req.addParam("access_token", viewToken)
            // Null or empty domains are left out of the request entirely.
            if (!TextUtils.isEmpty(domain)) {
                req.putParam("domain", domain)
            }
            Log.i(TAG, "readBinder: req={}", req)
            // The reply goes to handleBoardResponse, which fills the cache before notifying the
            // callback.
            AppContext.getInstance().sendRequest(req) { resp, boardIdFromCloud ->
                handleBoardResponse(this, callback, resp, boardIdFromCloud)
            }
        }
    }

}
