package app.actionobject

import com.belrazo.util.Log

import org.greenrobot.eventbus.EventBus

import app.event.BusEvent

import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderFolderService
import app.interactor.BinderInteractor2
import app.interactor.BinderRepository
import app.interactor.BinderTodoInteractor
import app.interactor.WorkflowInteractor
import app.interactor.WorkflowInteractorImpl
import app.interactor.StepCallback

import app.model2.Binder2
import app.model2.Board
import app.model2.BaseObject
import app.model2.BinderReference
import app.model2.Feed
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowStep

internal class ActionObjectSubscriber {
    private var mWorkflowStep: WorkflowStep? = null
    private var mWorkflowInteractor: WorkflowInteractor? = null
    /**
     * Last step status seen, read and written by WorkflowStepListener to detect changes between
     * callbacks.
     */
    private var mWorkflowStepStatus = 0
    private var mTodoInteractor: BinderInteractor2? = null
    private var mIsTodoCompleted = false
    private var mSignatureInteractor: BinderFolderService? = null
    private var mSignatureVersion = 0
    private var mTransactionStatus = 0
    /**
     * Guards subscribeWorkflowStatus so repeated up-to-date callbacks register only one state
     * listener; cleanup clears it.
     */
    private var mWorkflowSubscribed = false

    lateinit var mBinderObject: Board
    lateinit var mBaseObject: BaseObject
    lateinit var mBinderInteractor: BinderRepository
    private var mWorkflowStatus = 0
    /**
     * True once a BinderController has been created and its summary requested, so a later
     * subscribe reuses it and goes straight to subscribeByType.
     */
    private var mBinderLoaded = false

    /**
     * Called only when mBaseObject is a Binder2. The file's status is the baseline version, and a
     * change posts an event only if the file is now closed. For example, a version change from 3
     * to 4 on an open file posts nothing but stores 4.
     */
    private fun subscribeSignatureFile() {
        Log.d(TAG, "subscribeSignatureFile")
        val file = mBaseObject as Binder2
        mSignatureVersion = file.status
        mSignatureInteractor = AttachmentManagerImpl()
        mSignatureInteractor!!.registerListeners(mBinderObject, null,
                object : BinderFolderService.FileFolderObserver {

                    override fun onFilesUpdated(files: List<Binder2>?) {
                        Log.d(TAG, "onSignatureFilesUpdated files = $files")
                        if (files != null && files.contains(mBaseObject)) {
                            val status = (mBaseObject as Binder2).status
                            if (status != mSignatureVersion) {
                                val isdeleted = (mBaseObject as Binder2).isClosed
                                if (isdeleted) {
                                    postStatusChangeEvent()
                                }
                            }
                            // The baseline is updated even when no event was posted, so one change
                            // is reported at most once.
                            mSignatureVersion = status
                        }
                    }

                    override fun onFilesDeleted(files: List<Binder2>?) {
                        Log.d(TAG, "onSignatureFilesDeleted files = $files")
                        // Any delete batch that contains this file posts the delete event, 223.
                        if (files != null && files.contains(mBaseObject)) {
                            postDeleteEvent()
                        }
                    }

                    override fun onFilesCopied(files: List<Binder2>?) {
                        Log.d(TAG, "onSignatureFilesCreated files = $files")
                    }

                })
        // The observer is registered first, so any callback that the listing triggers finds it in
        // place.
        mSignatureInteractor!!.listFolders(null)
    }

    private fun subscribeTodo() {
        Log.d(TAG, "subscribeTodo")
        val binderTodo = mBaseObject as TodoItem
        mIsTodoCompleted = binderTodo.isCompleted
        mTodoInteractor?.reset()
        mTodoInteractor = BinderTodoInteractor()
        mTodoInteractor!!.addListener(mBaseObject as TodoItem, object : BinderInteractor2.BinderFeedListener {

            override fun onBindersLoaded(files: List<Feed>?) {

            }

            override fun onBindersCreated(binders: List<Feed>?) {

            }

            override fun onError5() {

            }

            override fun onRefreshed() {
                Log.d(TAG, "onTodoDeleted")
                postDeleteEvent()
            }

            override fun onBindersUpdated(binders: List<Feed>?) {

            }

            override fun onCleared2() {
                Log.d(TAG, "onTodoUpdated")
                val todo = mBaseObject as TodoItem
                val isCompleted = todo.isCompleted
                if (mIsTodoCompleted != isCompleted) {
                    if (isCompleted) {
                        postStatusChangeEvent()
                    }
                }
                mIsTodoCompleted = isCompleted
            }

            override fun onMembersUpdated3(members: List<BinderReference>?) {

            }

            override fun onMembersLoaded(members: List<BinderReference>?) {

            }

            override fun onMembersRemoved3(members: List<BinderReference>?) {

            }
        })
    }

    /**
     * On every added-content callback an update event is posted, even when the watched transaction
     * is not in the list. A status change is posted only when the list holds the transaction, the
     * status differs and the transaction is active.
     */
    private fun subscribeTransaction() {
        Log.d(TAG, "subscribeTransaction")
        val transaction = mBaseObject as Transaction
        mTransactionStatus = transaction.status
        mBinderInteractor.registerContentListener(object : BinderRepository.ContentListener {

            override fun onContentAdded(transaction: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsUpdated")
                postUpdateEvent()
                if (transaction != null && transaction.contains(mBaseObject)) {
                    val status = (mBaseObject as Transaction).status
                    if (status != mTransactionStatus) {
                        // transaction status is changed
                        if ((mBaseObject as Transaction).isActive) {
                            postStatusChangeEvent()
                        }
                    }
                    mTransactionStatus = status
                }
            }

            override fun onContentRemoved(transaction: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsDeleted")
                if (transaction != null && transaction.contains(mBaseObject)) {
                    postDeleteEvent()
                }
            }

            override fun onContentUpdated(transaction: List<Transaction>?) {
                Log.d(TAG, "onBinderTransactionsCreated")
            }
        })
        // The content listener is in place before the fetch, so its callbacks reach it.
        mBinderInteractor.fetchTemplates(null)
    }

    /**
     * Compares the latest workflow's status on each close callback. Moving from any other status
     * to 20 posts 232. Moving to 30 posts 227 and then 232, unless a filtered step is also at 30,
     * in which case only 232 is posted.
     */
    private fun subscribeWorkflowStatus() {
        Log.d(TAG, "subscribeWorkflow: ")
        if (mWorkflowSubscribed) return
        mWorkflowStatus = mBinderObject.getLatestWorkflow().status
        mBinderInteractor.registerStateListener(object : BinderRepository.BinderStateListener {

            override fun onSessionsUpdated() {}

            override fun onUpToDate() {}

            override fun onClosed() {
                val workflowStatus = mBinderObject.latestWorkflow.status
                val oldStatus = mWorkflowStatus
                if (oldStatus != workflowStatus && (workflowStatus == 20 ||
                        workflowStatus == 30)
                ) {
                    if (workflowStatus == 30) {
                        // only report the cancellation when no step was canceled on its own
                        var needPerformBoardAction = true
                        for (step in mBinderObject.latestWorkflow.filteredSteps) {
                            if (step.status == 30) {
                                needPerformBoardAction = false
                            }
                        }
                        if (needPerformBoardAction) {
                            Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_IS_CANCELED")
                            val e = BusEvent(mBaseObject, 227)
                            EventBus.getDefault().post(e)
                        }
                    }
                    val e = BusEvent(mBaseObject, 232)
                    EventBus.getDefault().post(e)
                }
                mWorkflowStatus = workflowStatus
            }
        })
        // The flag is set only after registration and the cache clear, so an early return in a
        // later call can only happen after a full setup.
        mBinderInteractor.clearCache()
        mWorkflowSubscribed = true
    }

    /**
     * Starts over with a new WorkflowInteractorImpl on each call, after unsubscribing the old one,
     * so only one step listener is active at a time.
     */
    private fun subscribeWorkflowStep() {
        val step = mWorkflowStep
        if (step != null) {
            mWorkflowStepStatus = step.status
            mWorkflowInteractor?.unsubscribeAll()
            mWorkflowInteractor = WorkflowInteractorImpl()
            mWorkflowInteractor!!.attach(mBinderObject.getLatestWorkflow(), WorkflowStepListener(step, this))
            mWorkflowInteractor?.subscribeSteps2(null)
        }
    }

    /**
     * Boards where isTypeOne is true use only workflow-level tracking. On other boards the runtime
     * type of mBaseObject picks one subscription, and any other type subscribes to nothing.
     */
    private fun subscribeByType() {
        if (mBinderObject.isTypeOne) {
            subscribeWorkflowStatus()
            subscribeWorkflowStep()
        } else {
            val baseObject = mBaseObject
            if (baseObject is Transaction) {
                subscribeTransaction()
            } else if (baseObject is TodoItem) {
                subscribeTodo()
            } else if (baseObject is Binder2) {
                subscribeSignatureFile()
            }
        }
    }

    /**
     * The first call creates the controller, and subscriptions wait until the up-to-date callback.
     * Later calls before cleanup subscribe right away against the existing controller.
     */
    private fun loadBinder() {
        Log.d(TAG, "loadBinder: ")
        if (!mBinderLoaded) {
            mBinderInteractor = BinderController()

            mBinderInteractor.addBinderListener(object : BinderRepository.BinderEventListener {

                // The isUpToDate argument is not checked, so every change callback re-runs
                // subscribeByType.
                override fun onUpToDateChanged(isUpToDate: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess")
                    subscribeByType()
                }

            })
            mBinderInteractor.fetchBinderSummary(mBinderObject.boardId, null)
            mBinderLoaded = true
        } else {
            subscribeByType()
        }
    }

    /**
     * The three post helpers do nothing on boards where isTypeOne is true, so there only the
     * workflow and step events from the listeners are delivered.
     */
    private fun postDeleteEvent() {
        if (!mBinderObject.isTypeOne) {
            Log.d(TAG, "postActionObjectDeleteEvent mBaseObject = {}", mBaseObject)
            val e = BusEvent(mBaseObject, 223)
            EventBus.getDefault().post(e)
        }
    }

    private fun postStatusChangeEvent() {
        if (!mBinderObject.isTypeOne) {
            Log.d(TAG, "postActionObjectStatusChangeEvent mBaseObject = {}", mBaseObject)
            val e = BusEvent(mBaseObject, 226)
            EventBus.getDefault().post(e)
        }
    }

    private fun postUpdateEvent() {
        if (!mBinderObject.isTypeOne) {
            Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", mBaseObject)
            val e = BusEvent(mBaseObject, 244)
            EventBus.getDefault().post(e)
        }
    }

    /**
     * Does not touch mWorkflowStep, so step tracking for a workflow uses whatever step an earlier
     * subscribe left, and none on a fresh instance.
     */
    fun subscribeWorkflow(workflow: Workflow) {
        Log.d(TAG, "subscribe: ")
        mBinderObject = Board(workflow.boardId)
        mBaseObject = workflow
        loadBinder()
    }

    /**
     * For object types other than the three matched here, mWorkflowStep keeps its previous value.
     */
    fun subscribe(baseObject: BaseObject) {
        Log.d(TAG, "subscribe: ")
        mBinderObject = Board(baseObject.boardId)
        mBaseObject = baseObject
        when (baseObject) {
            is Transaction -> {
                mWorkflowStep = baseObject.workflowStep
            }
            is TodoItem -> {
                mWorkflowStep = baseObject.getWorkflowStep()
            }
            is Binder2 -> {
                mWorkflowStep = baseObject.getWorkflowStep()
            }
        }
        loadBinder()
    }

    /**
     * Every interactor is released and both flags are cleared, so the next subscribe builds a
     * fresh BinderController and registers all listeners again.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        if (mWorkflowInteractor != null) {
            mWorkflowInteractor!!.unsubscribeAll()
            mWorkflowInteractor = null
        }
        if (mTodoInteractor != null) {
            mTodoInteractor!!.reset()
            mTodoInteractor = null
        }
        if (mSignatureInteractor != null) {
            mSignatureInteractor!!.close()
            mSignatureInteractor = null
        }
        mBinderInteractor.release()
        mWorkflowSubscribed = false
        mBinderLoaded = false
    }

    /**
     * Reads from a new Board made from the stored board id rather than from mBinderObject. It
     * returns true when either filtered steps or milestones exist.
     */
    fun hasSteps(): Boolean {
        val workflow = Board(mBinderObject.boardId).getLatestWorkflow()
        return workflow.filteredSteps.isNotEmpty() || workflow.milestones.isNotEmpty()
    }

    /**
     * Holds the step it watches plus the owning subscriber, whose mWorkflowStepStatus and
     * mBaseObject it reads and updates.
     */
    private class WorkflowStepListener constructor(private val mStep: WorkflowStep, private val mObserver: ActionObjectSubscriber) : StepCallback {

        override fun onStepsAdded(steps: List<WorkflowStep>) {
        }

        /**
         * The deletion event carries the step itself, while update events carry the subscriber's
         * mBaseObject.
         */
        override fun onStepsRemoved(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsDeleted steps = $steps")
            if (steps.contains(mStep)) {
                Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_DELETED")
                val e = BusEvent(mStep, 224)
                EventBus.getDefault().post(e)
            }
        }

        /**
         * Matches the step with contains, which relies on the model's equality. A change to 20 or
         * 30 posts 225, a change to 60 posts 245, and any other new status is only logged. For
         * example, moving from 20 to 60 posts 245 and stores 60.
         */
        override fun onStepsUpdated(steps: List<WorkflowStep>) {
            Log.d(TAG, "onWorkflowStepsUpdated steps = $steps")
            if (steps.contains(mStep)) {
                val status = mStep.status
                val oldStatus = mObserver.mWorkflowStepStatus
                if (status != oldStatus) {
                    // workflow step status is changed
                    when (status) {
                        20, 30 -> {
                            Log.d(TAG, "onWorkflowStepsUpdated workflowStepStatus = {}", status)
                            Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_FINISHED")
                            val e = BusEvent(mObserver.mBaseObject, 225)
                            EventBus.getDefault().post(e)
                        }
                        60 -> {
                            Log.d(TAG, "Post event ActionEvent.ACTION_WORKFLOW_STEP_SKIPPED")
                            val e = BusEvent(mObserver.mBaseObject, 245)
                            EventBus.getDefault().post(e)
                        }
                        else -> {
                            Log.d(TAG, "onWorkflowStepsUpdated: ignore workflowStepStatus=" + status)
                        }
                    }
                }
                // The status is stored whether or not an event was posted, so the next callback
                // compares against the latest value.
                mObserver.mWorkflowStepStatus = status
            }
        }
    }

    companion object {
        private const val TAG = "ActionObjectSubscriber"
    }
}
