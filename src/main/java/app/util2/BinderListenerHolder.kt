package app.util2

import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderFolderService
import app.interactor.BinderRepository
import app.interactor.BinderTodoListInteractorImpl
import app.interactor.TodoListInteractor
import app.model2.Binder2
import app.model2.Board
import app.model2.TaskEntity
import app.model2.Transaction

class BinderListenerHolder constructor(private val binder: Board, private val listener: ActionCallback) {
    private val fileSync: AttachmentManagerImpl
    private val todoSync: BinderTodoListInteractorImpl
    private val signRequester: BinderController

    /**
     * Must stay above init: Kotlin runs property initializers and init blocks in source order, so
     * this listener and the two below exist before init registers them, and moving init above them
     * would register null.
     */
    private val fileListener: BinderFolderService.FileFolderObserver = object : BinderFolderService.FileFolderObserver {
        override fun onFilesDeleted(list: List<Binder2>?) {
            // Null and empty batches are swallowed, so the callback only receives lists with at
            // least one item.
            if (list != null && list.isNotEmpty()) {
                listener.onItemsRemoved(list)
            }
        }

        override fun onFilesCopied(list: List<Binder2>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsAdded(list)
            }
        }

        override fun onFilesUpdated(list: List<Binder2>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsChanged(list)
            }
        }
    }

    private val todoListener: TodoListInteractor.TodoListListener = object : TodoListInteractor.TodoListListener {
        override fun onTodosAdded(list: List<TaskEntity>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsAdded(list)
            }
        }

        override fun onTodosUpdated(list: List<TaskEntity>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsChanged(list)
            }
        }

        override fun onTodosRemoved(list: List<TaskEntity>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsRemoved(list)
            }
        }
    }

    /**
     * Receives transaction batches from the controller built in init; as in the other two
     * listeners, a non-empty batch is passed on unchanged as a list of BaseObject.
     */
    private val transactionListener: BinderRepository.ContentListener = object : BinderRepository.ContentListener {
        override fun onContentAdded(list: List<Transaction>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsChanged(list)
            }
        }

        override fun onContentUpdated(list: List<Transaction>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsAdded(list)
            }
        }

        override fun onContentRemoved(list: List<Transaction>?) {
            if (list != null && list.isNotEmpty()) {
                listener.onItemsRemoved(list)
            }
        }
    }

    fun attachListeners() {
        this.signRequester.setListener(null)
        this.todoSync.loadTodos(null)
        this.fileSync.setListener(null)
    }

    fun detachListeners() {
        this.signRequester.release()
        this.todoSync.dispose()
        this.fileSync.release()
    }

    // The names ChatPresenter calls these by.
    fun subscribe() = attachListeners()

    fun unsubscribe() = detachListeners()

    init {
        val controller = BinderController(binder)
        controller.registerContentListener(transactionListener)
        this.signRequester = controller

        val binderTodoListInteractor = BinderTodoListInteractorImpl()
        binderTodoListInteractor.init(binder, todoListener)
        this.todoSync = binderTodoListInteractor

        val impl = AttachmentManagerImpl()
        impl.registerListeners(binder, null, fileListener)
        this.fileSync = impl
    }
}
