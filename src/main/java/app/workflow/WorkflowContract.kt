/*
 * Gates removal of workflow steps behind a series of checks and a confirmation dialog. It also
 * drives a workflow screen through a presenter that loads a user binder, follows its workflow and
 * pushes sorted milestones and steps to a view. The presenter is started by initialize, which
 * stores the binder and registers the listeners; attachView then hands that binder to the
 * controller. When the binder reports it is up to date, the presenter reads the workflow,
 * subscribes to its step and milestone changes and rebuilds the list on each change. Some updated
 * steps get a temporary mock copy that is shown for three seconds; cleanup releases the listeners
 * and cancels pending timers.
 */
package app.workflow

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import app.event.BusEvent
import app.interactor.BinderController
import app.interactor.BinderRepository.BinderEventListener
import app.interactor.BinderRepository.BinderStateListener
import app.interactor.ResultCallback
import app.interactor.UserBinderInteractorImpl
import app.interactor.ViewTokenInteractor
import app.interactor.WorkflowInteractor
import app.interactor.MilestoneCallback as WorkflowMilestoneListener
import app.interactor.StepCallback as WorkflowStepListener
import app.model2.BaseObject
import app.model2.Board
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.mvp.BaseView
import app.mvp.Presenter
import app.util2.ActionCallback
import app.util2.BinderActionUtil
import app.util2.BinderListenerHolder
import app.util2.WorkflowUtil
import app.res.AppRegistry
import app.workspace.ObjectListener
import com.belrazo.util.Log
import java.util.UUID
import org.greenrobot.eventbus.EventBus

/**
 * description: Workflow Contract
 */

class WorkflowContract {

    companion object {

        /**
         * Delegates to performRemoveStep, which runs the checks and opens a confirmation dialog.
         * removeFunc runs only after the user confirms and the checks pass a second time.
         */
        @JvmStatic
        fun removeStep(context: Context,
                       workflow: Workflow,
                       step: WorkflowStep,
                       removeFunc: () -> Unit) {
            performRemoveStep(context, workflow, step, removeFunc)
        }

        // removal is currently always allowed
        private fun isRemovalAllowed(): Boolean {
            return true
        }

        /**
         * Runs when a dialog button is clicked. It repeats the edit and status checks so that they
         * are judged against the state at click time, not the state when the dialog opened.
         */
        private fun confirmRemove(step: WorkflowStep, workflow: Workflow, context: Context, removeFunc: () -> Unit, di: DialogInterface, i: Int) {
            if (!WorkflowUtil.canEditStep(step)) {
                return
            }

            // no removal once the workflow status has reached 30
            if (workflow.status >= 30) {
                return
            }

            if (!isRemovalAllowed()) {
                BinderActionUtil.showInfoAlert(context)
                return
            }
            removeFunc()
        }

        /**
         * The checks run in a fixed order, and each failure returns without calling removeFunc. A
         * failed edit check is only logged, a failed status check is silent, and the other two
         * failures each show an alert. If every check passes, only the dialog is shown here.
         */
        fun performRemoveStep(context: Context,
                              workflow: Workflow,
                              step: WorkflowStep,
                              removeFunc: () -> Unit) {
            if (!WorkflowUtil.canEditStep(step)) {
                Log.w("WorkflowContract", "performRemoveStep: not allowed to remove step!!")
                return
            }

            // no removal once the workflow status has reached 30
            if (workflow.status >= 30) {
                return
            }

            if (!isRemovalAllowed()) {
                BinderActionUtil.showInfoAlert(context)
                return
            }

            // This check runs only before the dialog opens; confirmRemove does not repeat it.
            if (step.isUndeletableAbMainBranch) {
                // show alert to tell this step cannot be deleted
                BinderActionUtil.showNotAvailableAlert(context)
                return
            }

            // The dialog is titled with the step's name, and its click listener routes into
            // confirmRemove.
            BinderActionUtil.showConfirmAlert(context, BinderActionUtil.getStepName(step),
                    DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                        confirmRemove(step, workflow, context, removeFunc, di, i)
                    })
        }
    }

    /**
     * Listens both to binder state and to workflow milestone and step changes, and turns each
     * event into a call on the attached view.
     */
    class WorkflowPresenter : Presenter<WorkflowView, UserBinder>,
        BinderStateListener,
        WorkflowMilestoneListener,
        WorkflowStepListener {

        /**
         * This holder is replaced on every successful load. The old one is detached first, so only
         * one set of action listeners stays attached.
         */
        private var binderSubscription: BinderListenerHolder? = null
        private var workflowView: WorkflowView? = null
        private var binder: UserBinder? = null
        /**
         * Holds the workflow last taken from the current binder. It keeps its previous value when
         * the binder reports no workflow.
         */
        private var workflow: Workflow? = null
        private var binderManager: BinderController = BinderController()
        private val workflowManager: WorkflowInteractor = WorkflowInteractor()
        /**
         * Maps a real step's id to the temporary mock shown for it. Each entry lives until its
         * delayed removal fires.
         */
        private val mockSteps: HashMap<String, WorkflowStep> = HashMap()

        /**
         * Bound to the main looper, so mock removals run on the UI thread; cleanup clears it.
         */
        private val handler = android.os.Handler(Looper.getMainLooper())

        /**
         * setBinder is called only when initialize has already stored a binder. If attachView
         * comes first, nothing is loaded at this point.
         */
        override fun attachView(view: WorkflowView) {
            Log.d("WorkflowContract", "onViewCreate: ")
            this.workflowView = view
            binder?.let { binderManager.setBinder(it, null) }
        }

        override fun detachView() {
            this.workflowView = null
        }


        /**
         * Load results arrive through the listener below. Both onUpToDateChanged(true) and
         * onRoutingUpdated lead to handleLoadSuccess, so either event triggers a full reload.
         */
        override fun initialize(data: UserBinder) {
            Log.d("WorkflowContract", "initialize: ")
            binder = data
            binderManager.addBinderListener(object : BinderEventListener {
                override fun onUpToDateChanged(upToDate: Boolean) {
                    if (upToDate) {
                        handleLoadSuccess()
                    }

                }

                override fun onFailed(code: Int, message: String?) {
                    workflowView?.onLoadError(code, message)
                }

                override fun onDeleted() {
                    workflowView?.onLoadError(404, "flow template is deleted")
                    workflowView?.onFlowTemplateDeleted()
                }

                override fun onStatusChanged(status: Int) {
                    workflowView?.onWorkflowUpdated()
                }

                override fun onRoutingUpdated() {
                    handleLoadSuccess()
                }

                override fun onCleared() {
                    workflowView?.onLoadSuccess()
                }
            })
            binderManager.registerStateListener(this)

            AppRegistry.getInstance().conversationManager.addListener(binderListener);
        }

        /**
         * Watches the conversation list for a created or updated entry with this binder's board id
         * that passes isBoardType100, and forwards only its archive flag. Loaded and deleted
         * events are ignored.
         */
        private val binderListener: ObjectListener<UserBinder> = object : ObjectListener<UserBinder> {
            override fun onItemsLoaded(objects: MutableCollection<UserBinder>?) {
            }

            override fun onItemsCreated(objects: MutableCollection<UserBinder>) {
                objects.find { it.boardId == binder?.boardId && it.isBoardType100() }?.let {
                    workflowView?.onArchiveStateChanged(it.isArchive)
                }
            }

            override fun onItemsUpdated(objects: MutableCollection<UserBinder>) {
                objects.find { it.boardId == binder?.boardId && it.isBoardType100() }?.let {
                    workflowView?.onArchiveStateChanged(it.isArchive)
                }
            }

            override fun onItemsDeleted(objects: MutableCollection<UserBinder>?) {
            }

        }

        /**
         * The steps run in order: record the dismissed time, clear the controller cache, rebuild
         * the workflow, notify the view, then resubscribe to binder actions.
         */
        private fun handleLoadSuccess() {
            Log.d("WorkflowContract", "handleLoadSuccess: ")

            updateDismissedTime()
            binderManager.clearCache()
            reInitWorkflow()
            workflowView?.onLoadSuccess()


            binderSubscription?.detachListeners()
            // This relies on initialize having set binder. The Board is built from the board id
            // alone.
            binderSubscription = BinderListenerHolder(Board(binder!!.boardId), binderActionsListener)
            binderSubscription?.attachListeners()
        }

        // take the binder's latest workflow when it has one
        private fun reInitWorkflow() {
            binderManager.getCurrentBinder()?.getWorkflow()?.apply {
                Log.d("WorkflowContract", "reInitWorkflow: ")
                workflow = this
            }

            // The view gets scrollTo true only on this path. The interactor is attached and both
            // subscriptions are renewed each time this method runs.
            workflow?.apply {
                workflowView?.updateSteps(this.milestones.sortedWith(MilestoneComparator()),
                    this.filteredSteps.sortedWith(StepComparator()), true)
                workflowManager.attach(this, this@WorkflowPresenter, this@WorkflowPresenter)
                workflowManager.subscribeSteps2(null)
                workflowManager.subscribeMilestones2(null)
            }

            // When no workflow has been seen, the view gets empty lists and no scroll.
            if (workflow == null) {
                workflowView?.updateSteps(emptyList(), emptyList(), false)
            }

        }

        /**
         * A change to binder actions only signals onWorkflowUpdated; it does not rebuild the step
         * list.
         */
        private val binderActionsListener = object : ActionCallback() {
            override fun onItemsChanged(actions: List<BaseObject?>?) {
                Log.d("WorkflowContract", "SimpleOnBinderActionsChangeListener onUpdated:")
                workflowView?.onWorkflowUpdated()
            }
        }

        /**
         * Stores the current wall-clock time; success is ignored and errors are only logged.
         */
        private fun updateDismissedTime() {
            binderManager.setDismissedTime(System.currentTimeMillis(), object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e("WorkflowContract", "updateDismissedTime errorCode={},message={}", errorCode, message)
                }

            })
        }

        /**
         * Retries the rebuild only while no workflow has been obtained yet.
         */
        override fun onError() {
            if (workflow == null) {
                reInitWorkflow()
            }
        }

        /**
         * Posts BusEvent(221) on the default EventBus before notifying the view.
         */
        override fun onClosed() {
            Log.d("WorkflowContract", "onWorkflowUpdated: ")
            EventBus.getDefault().post(BusEvent(221));
            workflowView?.onWorkflowUpdated()
        }

        override fun onWorkflowDeleted() {
            Log.d("WorkflowContract", "onWorkflowDeleted: ")
            workflowView?.onWorkflowDeleted()
        }

        /**
         * Every milestone and step add, update or remove event ends in reloadSteps, which rebuilds
         * the whole list from the workflow.
         */
        override fun onMilestonesAdded(milestones: MutableList<WorkflowMilestone>) {
            Log.d("WorkflowContract", "onWorkflowMilestonesCreated: ")
            reloadSteps()
        }

        override fun onMilestonesUpdated(milestones: MutableList<WorkflowMilestone>) {
            Log.d("WorkflowContract", "onWorkflowMilestonesUpdated: ")
            reloadSteps()
        }

        override fun onMilestonesRemoved(milestones: MutableList<WorkflowMilestone>) {
            Log.d("WorkflowContract", "onWorkflowMilestonesDeleted: ")
            reloadSteps()
        }

        override fun onStepsAdded(steps: List<WorkflowStep>) {
            Log.d("WorkflowContract", "onWorkflowStepsCreated: " + steps)
            reloadSteps()
        }

        override fun onStepsUpdated(steps: List<WorkflowStep>) {
            Log.d("WorkflowContract", "onWorkflowStepsUpdated: " + steps)
            for (step in steps) {
                // Because && binds tighter than ||, this reads as (type 4 and not visible) or
                // (type 75 and status 20).
                if (step.type == 4 && !step.isVisible || step.type == 75 && step.status == 20) {
                    // The mock shares the step's objectId, gets a fresh "mock-" id, and reports
                    // orderNumber one higher than the original, so it sorts right after it.
                    val mock = MockWorkflowStep(step, step.objectId, "mock-" + UUID.randomUUID())
                    mockSteps.put(step.getId(), mock)
                    // The identity check makes only the newest mock's timer remove it. Example:
                    // the step matches at 0 s (mock A) and again at 2 s (mock B). At 3 s the map
                    // holds B, so A's runnable does nothing, and B is removed at 5 s.
                    handler.postDelayed(Runnable { if (mockSteps[step.getId()] === mock) removeMockStep(step) }, 3000)
                }
            }

            reloadSteps()
        }

        override fun onStepsRemoved(steps: List<WorkflowStep>) {
            Log.d("WorkflowContract", "onWorkflowStepsDeleted: " + steps)
            reloadSteps()
        }

        private fun removeMockStep(step: WorkflowStep) {
            Log.d("WorkflowContract", "handler.postDelayed: " + step)
            mockSteps.remove(step.getId())
            reloadSteps()
        }

        /**
         * Does nothing while workflow is null. Mocks are appended after the real steps, and
         * sortedWith is stable, so ties keep that order. Example: with steps at 1, 2 and 3, the
         * mock of step 2 reports 3 and sorts after step 3.
         */
        private fun reloadSteps() {
            Log.d("WorkflowContract", "reloadSteps: ")
            workflow?.let {
                val items: MutableList<WorkflowStep> = ArrayList<WorkflowStep>()
                items.addAll(it.filteredSteps)
                if (!mockSteps.isEmpty()) {
                    items.addAll(mockSteps.values)
                }
                workflowView?.updateSteps(it.milestones.sortedWith(MilestoneComparator()),
                    items.sortedWith(StepComparator()), false)
            }
        }

        /**
         * Removing the handler callbacks stops pending mock removals from calling reloadSteps
         * after cleanup.
         */
        override fun cleanup() {
            Log.d("WorkflowContract", "cleanup: ")
            binderManager.release()
            workflowManager.unsubscribeAll()

            AppRegistry.getInstance().conversationManager.removeListener(binderListener)
            binderSubscription?.detachListeners()
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Runs a two-stage lookup with the step's temporary board view token: it reads the binder,
         * then finds the transaction by its sequence. onSuccess fires only if both stages succeed;
         * failures are only logged.
         */
        fun loadTransactionObject(step: WorkflowStep, baseObject: Transaction, onSuccess: ((Transaction) -> Unit)?) {
            val viewTokenInteractor = ViewTokenInteractor()
            viewTokenInteractor.setViewToken(step.tmpBoardViewToken)
            viewTokenInteractor.readBinder(null, BinderLookupCallback(viewTokenInteractor, baseObject, onSuccess))
        }

        fun removeFlowStep(step: WorkflowStep) {
            workflowManager.removeFlowStep2(step, FlowStepRemoveCallback())
        }

        /**
         * Progress stays visible until the callback, and either result hides it. The step list is
         * not changed here.
         */
        fun deleteMilestone(m: WorkflowMilestone) {
            Log.d("WorkflowContract", "deleteMilestone: ")
            workflowView?.showProgress()

            workflowManager.removeMilestone2(m, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    workflowView?.hideProgress()
                }

                override fun onError(errorCode: Int, message: String?) {
                    workflowView?.hideProgress()
                }

            })
        }

        fun getWorkflow(): Workflow? {
            return workflow
        }

        /**
         * Only a failure reaches the view; success is silent.
         */
        fun setActivated(activated: Boolean) {
            val interactor = UserBinderInteractorImpl()
            interactor.activateBinder(binder!!, activated, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                }

                override fun onError(errorCode: Int, message: String) {
                    workflowView?.showError(errorCode, message)
                }
            })
        }

        /**
         * isArchive is passed through unchanged, so the same call can archive or unarchive. The
         * error path hands both flags back to the view.
         */
        fun markAsUnarchived(isArchive: Boolean, forAllMembers: Boolean, forAllInternals: Boolean = false) {
            Log.d("WorkflowContract", "markAsUnarchived: ")
            val injector = UserBinderInteractorImpl()
            injector.markBindersArchived(listOf(binder?.id ?: ""),
                    isArchive, forAllMembers, forAllInternals, object :ResultCallback<List<String>>{
                override fun onSuccess(response: List<String>) {
                    workflowView?.onUnarchiveSuccess()
                }

                override fun onError(errorCode: Int, message: String) {
                    workflowView?.onUnarchiveError(errorCode, message, forAllMembers, forAllInternals)
                }
            })
        }


        /**
         * Orders steps by orderNumber alone, using compareValues.
         */
        internal class StepComparator : Comparator<WorkflowStep> {
            override fun compare(lhs: WorkflowStep, rhs: WorkflowStep): Int {
                return compareValues(lhs.orderNumber, rhs.orderNumber)
            }
        }

        internal class MilestoneComparator : Comparator<WorkflowMilestone> {
            override fun compare(lhs: WorkflowMilestone, rhs: WorkflowMilestone): Int {
                return compareValues(lhs.orderNumber, rhs.orderNumber)
            }
        }

        /**
         * Only orderNumber and selectedDecisionBranchStepsCount are taken from the original step.
         * All other values come from the base constructor with the given objectId and id.
         */
        internal class MockWorkflowStep(private val original: WorkflowStep, objectId: String, id: String) : WorkflowStep(objectId, id) {
            override val orderNumber: Float get() {
                return original.orderNumber + 1
            }

            override val selectedDecisionBranchStepsCount: Int get() {
                return original.selectedDecisionBranchStepsCount
            }
        }

        /**
         * Runs the second stage of the lookup once the binder has been read through the same view
         * token.
         */
        internal class BinderLookupCallback(private val viewToken: ViewTokenInteractor,
                                            private val baseObject: Transaction,
                                            private val onSuccess: ((Transaction) -> Unit)?) :
            ResultCallback<Board> {
            override fun onSuccess(response: Board) {
                viewToken.findTransactionObject(baseObject.sequence, ObjectLookupCallback(onSuccess))
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e("WorkflowContract", "findTransactionObject errorCode={},message={}", errorCode, message)
            }

            /**
             * If onSuccess is null, the found transaction is dropped.
             */
            internal class ObjectLookupCallback(private val onSuccess: ((Transaction) -> Unit)?) : ResultCallback<Transaction> {
                override fun onSuccess(response: Transaction) {
                    onSuccess?.invoke(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e("WorkflowContract", "findTransactionObject errorCode={},message={}", errorCode, message)
                }

            }
        }

        /**
         * Success is announced only as BusEvent(231) on the default EventBus; errors are only
         * logged.
         */
        internal class FlowStepRemoveCallback : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                EventBus.getDefault()
                    .post(BusEvent(231))
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e("WorkflowContract", "removeFlowStep errorCode={},message={}", errorCode, message)
            }

        }

    }

    /**
     * Every call on this view is made from the presenter. updateSteps passes scrollTo as true only
     * after a workflow rebuild.
     */
    interface WorkflowView : BaseView {
        override fun showError(errorCode: Int, message: String?)

        fun onUnarchiveSuccess()

        fun onUnarchiveError(errorCode: Int, message: String?, forAllMembers: Boolean, forAllInternals: Boolean)

        fun onLoadSuccess()

        fun onLoadError(code: Int, message: String?)

        fun onWorkflowUpdated();

        fun onFlowTemplateDeleted()

        fun onWorkflowDeleted()

        fun updateSteps(milestones: List<WorkflowMilestone>?,
                        steps: List<WorkflowStep>?,
                        scrollTo: Boolean)

        fun onArchiveStateChanged(isManualArchived: Boolean)
    }
}
