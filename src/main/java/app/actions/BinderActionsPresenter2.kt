package app.actions

import files.FileUtil
import app.evreza.StepViews
import app.callbacks.SortType
import app.actions.ActionsInteractor.ActionsInteractorCallback
import app.model2.Binder2
import app.model2.Board
import app.model2.TaskEntity
import app.model2.TodoItem
import app.model2.Transaction
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderFolderService
import app.interactor.BinderRepository
import app.interactor.BinderTodoListInteractorImpl
import app.interactor.ResultCallback
import app.interactor.TodoListInteractor
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.ceil

/**
 * canPaging chooses between sending the lists in 50-item pages with more-page flags and sending
 * them whole.
 */
class BinderActionsPresenter2(private val canPaging: Boolean = true):ActionsInteractor,
    BinderRepository.BinderEventListener,
    TodoListInteractor.TodoListListener,
    BinderFolderService.FileFolderObserver,
    BinderRepository.ContentListener {
    /**
     * Set in loadBinderActions; refreshView reads it, so a rebuild before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCallback: ActionsInteractorCallback
    private var binder: Board? = null
    /**
     * Once resume sets it, refreshView sends only the completed list; no method here sets it back
     * to false.
     */
    private var inPending = false
    /**
     * True once the first summary fetch has been requested; resume and reload then rebuild from
     * held data instead of fetching, and clear and loadBinderActions reset it.
     */
    private var loaded = false
    private lateinit var binderTodoInteractor: TodoListInteractor
    lateinit var binderFileFolderInteractor: BinderFolderService
    lateinit var binderInteractor: BinderRepository
    /**
     * Raw entries per source: retrieve replaces them wholesale, listener callbacks add or remove
     * entries, and buildLists derives the three action lists from them.
     */
    private val todoList = ArrayList<TaskEntity>()
    private val fileList = ArrayList<Binder2>()
    private val contentList = ArrayList<Transaction>()

    /**
     * Shared by both sort setters and read by compare on every call, so a change takes effect at
     * the next sort.
     */
    private var curPendingType = SortType.CREATION_TIME
    /**
     * yourTurnPage and pendingPage count how many 50-item pages of the your-turn and pending lists are shown.
     * Each starts at 1.
     */
    private var yourTurnPage = 1
    private var pendingPage = 1
    /**
     * Page counts derived in refreshView, never below 1, so an empty list still has one page.
     */
    private var maxYourTurn = 1
    private var maxPending = 1
    /**
     * Rebuilt from scratch by buildLists; refreshView may hand out subList views of these, which
     * stay backed by them.
     */
    private val yourTurnList = ArrayList<ActionItem>()
    private val pendingList = ArrayList<ActionItem>()
    private val completedList = ArrayList<ActionItem>()
    private val comparator = Comparator<ActionItem> { lhs, rhs -> compare(lhs, rhs) }


    /**
     * Pushes the current lists to mCallback without sorting again; in the pending mode only
     * completed items go out, with false.
     */
    private fun refreshView() {
        if (inPending) {
            mCallback.onCompletedActions(completedList, false)
        } else {
            // Worked case: 0 items gives a ceiling of 0, which is forced to 1; 101 items gives
            // ceil(2.02) = 3 pages.
            if(canPaging){
                // Pages hold 50 items each.
                maxYourTurn = if(ceil(yourTurnList.size * 1.0 /50.0).toInt() == 0)
                    1
                else
                    ceil(yourTurnList.size * 1.0 /50.0).toInt()
                maxPending = if(ceil(pendingList.size * 1.0 /50.0).toInt() == 0)
                    1
                else
                    ceil(pendingList.size * 1.0 /50.0).toInt()
                // Clamps a page that setYourTurn pushed past the end, or that is too high after
                // the list shrank, so the more-page flags below turn false on the last page.
                if(yourTurnPage>maxYourTurn){
                    yourTurnPage  = maxYourTurn
                }
                if(pendingPage>maxPending){
                    pendingPage  = maxPending
                }

                // Shows every page up to yourTurnPage, not only the current one. With yourTurnPage = 2 and 120
                // items, this yields items 0 to 99.
                val shownYourTurn = if(yourTurnPage*50>=yourTurnList.size)
                    yourTurnList
                else
                    yourTurnList.subList(0,yourTurnPage*50)

                val shownPending = if(pendingPage*50>=pendingList.size)
                    pendingList
                else
                    pendingList.subList(0,pendingPage*50)

                Log.d(TAG, "yourTurnIndex=$yourTurnPage,maxYourTurn=$maxYourTurn,yourTurn size=${yourTurnList.size},pendingIndex=$pendingPage,maxPending=$maxPending,pending size=${pendingList.size}")
                // The last two arguments report whether another pending page, then another
                // your-turn page, remains; with 120 items on page 2 of 3 that is true.
                mCallback.onActions(
                    shownYourTurn,
                    shownPending,
                    completedList.isNotEmpty(),
                    pendingPage < maxPending,
                    yourTurnPage < maxYourTurn
                )
            }else
                mCallback.onActions(
                    yourTurnList,
                    pendingList,
                    completedList.isNotEmpty()
                )

        }
    }


    // Orders by name or by due date when that sort type is chosen; otherwise and on ties the newest item comes first.
    private fun compare(lhs: ActionItem, rhs: ActionItem): Int {
        // Keys stay empty or zero unless the active sort type needs them, so unused keys never
        // affect the order.
        var leftName = ""
        var rightName = ""

        var leftDueDate:Long = 0L
        var rightDueDate:Long = 0L

        var leftCreatedTime:Long = 0L
        var rightCreatedTime:Long = 0L

        val leftItem = lhs.entity
        val rightItem = rhs.entity

        // Binder2 supplies no due date here, so under DUE_DATE its due date stays 0 and it counts
        // as undated.
        when (leftItem) {
            is Binder2 -> {
                leftCreatedTime = leftItem.createdTime
                if (curPendingType == SortType.ALPHABETICALLY) {
                    leftName = leftItem.name
                }
            }
            is TodoItem -> {
                leftCreatedTime = leftItem.createdTime
                if (curPendingType == SortType.ALPHABETICALLY) {
                    leftName = leftItem.name
                } else if (curPendingType == SortType.DUE_DATE) {
                    leftDueDate = leftItem.dueDate
                }
            }
            is Transaction -> {
                leftCreatedTime = leftItem.createdTime
                if (curPendingType == SortType.ALPHABETICALLY) {
                    leftName = leftItem.title
                } else if (curPendingType == SortType.DUE_DATE) {
                    leftDueDate = leftItem.dueDate
                }
            }
        }

        when (rightItem) {
            is Binder2 -> {
                rightCreatedTime = rightItem.createdTime
                if (curPendingType == SortType.ALPHABETICALLY) {
                    rightName = rightItem.name
                }
            }
            is TodoItem -> {
                rightCreatedTime = rightItem.createdTime
                if (curPendingType == SortType.ALPHABETICALLY) {
                    rightName = rightItem.name
                } else if (curPendingType == SortType.DUE_DATE) {
                    rightDueDate = rightItem.dueDate
                }
            }
            is Transaction -> {
                rightCreatedTime = rightItem.createdTime
                if (curPendingType == SortType.ALPHABETICALLY) {
                    rightName = rightItem.title
                } else if (curPendingType == SortType.DUE_DATE) {
                    rightDueDate = rightItem.dueDate
                }
            }
        }
        if (curPendingType == SortType.ALPHABETICALLY) {
            // Example: "apple" against "Banana" gives a negative value, so apple comes first
            // whatever the case; equal names fall to creation time, where the larger time sorts
            // first.
            val value = leftName.compareTo(rightName, ignoreCase = true)
            return if (value != 0) {
                value
            } else if (leftCreatedTime <= rightCreatedTime) {
                if (leftCreatedTime < rightCreatedTime) 1 else 0
            } else
                -1
        } else if (curPendingType == SortType.DUE_DATE) {
            // Any item with a due date above 0 sorts before an undated one; among dated items the
            // earlier date comes first, so 100 comes before 200.
            if (leftDueDate > 0L) {
                if (rightDueDate <= 0L) {
                    return -1
                }
                if (leftDueDate > rightDueDate) {
                    return 1
                }
                // Reached only when leftDueDate <= rightDueDate; -1 covers both an earlier left
                // date and an equal date with a newer left item.
                return if (leftDueDate >= rightDueDate && leftCreatedTime <= rightCreatedTime) {
                    if (leftCreatedTime < rightCreatedTime) {
                        1
                    } else {
                        0
                    }
                } else {
                    -1
                }
            } else {
                // When both items are undated, the comparison falls through to the creation-time
                // rule below.
                if (rightDueDate > 0L) {
                    return 1
                }
            }
        }

        // Descending creation time: left 5 and right 9 returns 1, which places the newer right
        // item first.
        return if(leftCreatedTime <= rightCreatedTime){
            if(leftCreatedTime < rightCreatedTime){
                1
            }else
                0
        }else
            -1
    }

    private fun buildLists() {
        yourTurnList.clear()
        pendingList.clear()
        completedList.clear()

        for (todo in todoList) {
            // Each ActionItem gets the entity's id, 0L and a kind string; only items placed in
            // your-turn are flagged.
            val item = ActionItem(todo.id, 0L, "todo", todo)
            if(todo.isCompleted)
                completedList.add(item)
            else{
                if (StepViews.isAssigneeActive(todo.assignee)) {
                    item.isFlagged = true
                    yourTurnList.add(item)
                } else {
                    pendingList.add(item)
                }
            }
        }
        for (sig in fileList) {
            val item = ActionItem(sig.id, 0L, "signature", sig)
            // Files with status 10 are left out of every list.
            if(sig.status == 10)
                continue
            // Files pending signature are grouped with completed ones, not with your-turn or
            // pending.
            if(sig.isPendingSignature||sig.isCompleted){
                completedList.add(item)
            } else {
                if (FileUtil.isValidSignee(sig.signee)) {
                    item.isFlagged = true
                    yourTurnList.add(item)
                } else {
                    pendingList.add(item)
                }
            }
        }

        for (transaction in contentList){
            val item = ActionItem(transaction.id, 0L, "transaction", transaction)
            if(transaction.isCompleted)
                completedList.add(item)
            else{
                if(transaction.isYourTurn){
                    item.isFlagged = true
                    yourTurnList.add(item)
                }else{
                    pendingList.add(item)
                }
            }
        }
        // Each list is sorted on its own under the current curPendingType before refreshView shows
        // it.
        yourTurnList.sortWith(comparator)
        pendingList.sortWith(comparator)
        completedList.sortWith(comparator)
        refreshView()
    }



    /**
     * Changes the order only from the next rebuild; unlike setPendingSortType, it does not call
     * buildLists.
     */
    override fun setSortType(sortType: SortType) {
        curPendingType = sortType
    }

    companion object {
        private const val TAG = "BinderActionsInteractorImpl"
    }

    /**
     * Any change, true or false, triggers a full refetch.
     */
    override fun onUpToDateChanged(upToDate: Boolean) {
        retrieve()
    }

    /**
     * Each call launches in a new MainScope, and the three fetches run one after another because
     * each suspends until its callback answers. A null result, which the fetch helpers return on
     * error, keeps the previously held list. The flow sends one value, so buildLists runs once
     * after all three fetches.
     */
    private fun retrieve() {
        MainScope().launch {
            channelFlow<Boolean> {
                Log.d(TAG, "retrieve data")
                fetchTransactions()?.let {
                    contentList.clear()
                    contentList.addAll(it)
                }
                fetchTodos()?.let {
                    todoList.clear()
                    todoList.addAll(it)
                }
                fetchFiles()?.let{
                    fileList.clear()
                    fileList.addAll(it)
                }
                send(true)
            }.collect{
                buildLists()
            }
        }

    }

    /**
     * The passed files are not merged; the lists are rebuilt from the entries already held.
     */
    override fun onFilesUpdated(files: MutableList<Binder2>?) {
        buildLists()
    }

    override fun onFilesCreated(files: MutableList<Binder2>?) {
        files?.let {
            fileList.addAll(it)
        }
        buildLists()
    }

    /**
     * removeAll matches by equals, so only held entries equal to a passed file are dropped.
     */
    override fun onFilesDeleted(files: MutableList<Binder2>?) {
        files?.let{
            fileList.removeAll(it)
        }
        buildLists()

    }

    /**
     * Shows one more page of the chosen list without sorting again; if the page passes the last
     * one, refreshView clamps it back.
     */
    override fun setYourTurn(isYourTurn: Boolean) {
        if (isYourTurn) {
            yourTurnPage++
        } else {
            pendingPage++
        }
        refreshView()
    }

    override fun setPendingSortType(sortType: SortType) {
        curPendingType = sortType
        buildLists()
    }

    /**
     * The first call asks for the binder summary instead of building the lists. loaded turns true
     * at once, before any answer arrives, so later calls rebuild from held data. A null binder or
     * id skips the fetch but still sets loaded.
     */
    override fun resume() {
        inPending = true
        if(loaded){
            buildLists()
        }else{
            binder?.id?.let{
                binderInteractor.fetchBinderSummary(it,null)
            }
            loaded = true
        }
    }

    override fun refresh() {
    }


    /**
     * Works like resume except that it leaves inPending unchanged, so the paged lists stay on.
     */
    override fun reload() {
        if(loaded){
            buildLists()
        }else{
            binder?.let{
                binderInteractor.fetchBinderSummary(it.id,null)
            }
            loaded = true
        }
    }

    /**
     * Needs all three interactors set, as loadBinderActions does; resetting loaded makes the next
     * resume or reload fetch again.
     */
    override fun clear() {
        loaded = false
        binderInteractor.release()
        binderTodoInteractor.dispose()
        binderFileFolderInteractor.close()
    }

    override fun loadActions(
        filters: IntArray?,
        isPending: Boolean,
        callback: ActionsInteractorCallback
    ) {
    }

    /**
     * Creates fresh interactors on each call and registers this object with each of them; earlier
     * interactors are not released here, only in clear.
     */
    override fun loadBinderActions(binder: Board?, callback: ActionsInteractorCallback) {
        this.binder = binder
        this.loaded = false
        mCallback = callback
        binderInteractor = BinderController()
        binderInteractor.registerContentListener(this)
        binderInteractor.addBinderListener(this)
        binderTodoInteractor = BinderTodoListInteractorImpl().apply {
            init(binder, this@BinderActionsPresenter2)
        }
        binderFileFolderInteractor = AttachmentManagerImpl()
        binderFileFolderInteractor.registerListeners(binder, null, this)
    }


    override fun onTodosAdded(todoList: MutableList<TaskEntity>?) {
        todoList?.let {
            this.todoList.addAll(it)
        }
        buildLists()
    }

    override fun onTodosRemoved(todoList: MutableList<TaskEntity>?) {
        todoList?.let{
            this.todoList.removeAll(it)
        }
        buildLists()
    }

    override fun onTodosUpdated(todoList: List<TaskEntity>?) {
        buildLists()
    }

    override fun onContentAdded(transactions: List<Transaction>?) {
        buildLists()
    }

    override fun onContentRemoved(transactions: List<Transaction>?) {
        transactions?.let{
            contentList.removeAll(it)
        }
        buildLists()
    }

    /**
     * Appends the passed transactions to contentList before rebuilding; no existing entry is
     * replaced.
     */
    override fun onContentUpdated(transactions: List<Transaction>?) {
        transactions?.let{
            contentList.addAll(it)
        }
        buildLists()
    }

    /**
     * Turns the callback API into a suspend call; an error resumes with null, so retrieve keeps
     * its old transactions, and errorCode and message are dropped.
     */
    private suspend fun fetchTransactions(): List<Transaction>? =
        suspendCancellableCoroutine { cont ->
            binderInteractor.fetchTemplates(object :ResultCallback<List<Transaction>>{
                override fun onSuccess(response: List<Transaction>?) {
                    cont.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cont.resume(null, null)
                }
            })
        }

    private suspend fun fetchTodos(): List<TaskEntity>? =
        suspendCancellableCoroutine { cont ->
            binderTodoInteractor.loadTodos(object : ResultCallback<List<TaskEntity>> {
                override fun onSuccess(response: List<TaskEntity>?) {
                    cont.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cont.resume(null, null)
                }
            })
        }

    /**
     * Same pattern for files: an error yields null and leaves fileList as it was.
     */
    private suspend fun fetchFiles(): List<Binder2>? =
        suspendCancellableCoroutine { cont ->
            binderFileFolderInteractor.listFolders(object : ResultCallback<List<Binder2>> {
                override fun onSuccess(response: List<Binder2>?) {
                    cont.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cont.resume(null, null)
                }
            })
        }
}
