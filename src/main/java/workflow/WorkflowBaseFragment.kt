package workflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.User
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.model2.toStep
import app.workflow.WorkflowContract
import com.belrazo.binder.ui.vo.UserBinderVO
import parcel.ParcelUtil

/**
 * Lists one binder's workflow steps, kept up to date by WorkflowContract.WorkflowPresenter. The
 * binder comes from the "UserBinderVO" argument. Subclasses say whether a step can be opened or
 * removed, whose names a step row shows, and what a step screen gets in its arguments.
 */
abstract class WorkflowBaseFragment : Fragment(), WorkflowContract.WorkflowView {

    val presenter = WorkflowContract.WorkflowPresenter()

    protected var recyclerView: RecyclerView? = null
    protected val steps: MutableList<WorkflowStep> = ArrayList()
    protected val stepsAdapter = StepsAdapter()

    /** Whether tapping a step opens it. */
    open fun isSelectionEnabled(): Boolean = true

    /** Whether a long press offers to remove the step. */
    open fun isWorkflowEditable(): Boolean = false

    /** The users named on a step's row. */
    open fun getStepUsers(step: WorkflowStep): List<User?> = step.getParticipants(false, true)

    /** Load and request errors. */
    open fun onError(errorCode: Int, message: String?) {
    }

    /** Adds what a step screen opened from this list needs to its arguments. */
    open fun prepareArguments(step: WorkflowStep, args: Bundle?) {
    }

    /** The workflow or its template is gone: the list is emptied. */
    open fun onReset() {
    }

    /** Opens a tapped step; args went through prepareArguments. */
    protected open fun openStep(workflow: Workflow, step: WorkflowStep, args: Bundle) {
    }

    /** Opens a tapped milestone. */
    protected open fun openMilestone(workflow: Workflow, milestone: WorkflowMilestone) {
    }

    /** Closes the screen this list is shown in. */
    fun dismissPreview() {
        activity?.finish()
    }

    protected fun getUserBinderFromArguments(): UserBinder? {
        val vo = ParcelUtil.unwrap(arguments?.getParcelable("UserBinderVO")) as UserBinderVO?
        return vo?.toUserBinder()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = stepsAdapter
        recyclerView = list
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getUserBinderFromArguments()?.let { presenter.initialize(it) }
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        presenter.detachView()
        presenter.cleanup()
        recyclerView = null
        super.onDestroyView()
    }

    override fun showError(errorCode: Int, message: String?) {
        onError(errorCode, message)
    }

    override fun onLoadError(code: Int, message: String?) {
        onError(code, message)
    }

    override fun onUnarchiveError(errorCode: Int, message: String?, forAllMembers: Boolean, forAllInternals: Boolean) {
        onError(errorCode, message)
    }

    override fun onUnarchiveSuccess() {
    }

    override fun onLoadSuccess() {
    }

    override fun onArchiveStateChanged(isManualArchived: Boolean) {
    }

    override fun onWorkflowUpdated() {
        stepsAdapter.notifyDataSetChanged()
    }

    override fun onFlowTemplateDeleted() {
        updateSteps(emptyList(), emptyList(), false)
        onReset()
    }

    override fun onWorkflowDeleted() {
        updateSteps(emptyList(), emptyList(), false)
        onReset()
    }

    /**
     * Shows the steps in the presenter's order; with scrollTo the list moves to the first step
     * that isn't completed.
     */
    override fun updateSteps(milestones: List<WorkflowMilestone>?, steps: List<WorkflowStep>?, scrollTo: Boolean) {
        this.steps.clear()
        steps?.let { this.steps.addAll(it) }
        // the milestones are listed among the steps, by their order numbers
        milestones?.let { ms -> this.steps.addAll(ms.map { it.toStep() }) }
        this.steps.sortBy { it.orderNumber }
        stepsAdapter.notifyDataSetChanged()
        if (scrollTo) {
            val index = this.steps.indexOfFirst { it.baseObject?.isCompleted != true }
            if (index >= 0) {
                recyclerView?.scrollToPosition(index)
            }
        }
    }

    private fun onStepClicked(step: WorkflowStep) {
        val workflow = presenter.getWorkflow() ?: return
        if (!isSelectionEnabled()) {
            return
        }
        if (step.isMilestone()) {
            openMilestone(workflow, WorkflowMilestone.fromStep(step))
            return
        }
        val args = Bundle()
        prepareArguments(step, args)
        openStep(workflow, step, args)
    }

    private fun onStepLongClicked(step: WorkflowStep): Boolean {
        val workflow = presenter.getWorkflow() ?: return false
        if (!isWorkflowEditable()) {
            return false
        }
        if (step.isMilestone()) {
            WorkflowContract.removeStep(requireContext(), workflow, step) { presenter.deleteMilestone(WorkflowMilestone.fromStep(step)) }
            return true
        }
        WorkflowContract.removeStep(requireContext(), workflow, step) { presenter.removeFlowStep(step) }
        return true
    }

    inner class StepsAdapter : RecyclerView.Adapter<StepsAdapter.StepHolder>() {
        override fun getItemCount(): Int = steps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepHolder {
            return StepHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
            )
        }

        override fun onBindViewHolder(holder: StepHolder, position: Int) {
            holder.bind(steps[position])
        }

        inner class StepHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(android.R.id.text1)
            private val users: TextView = itemView.findViewById(android.R.id.text2)

            fun bind(step: WorkflowStep) {
                // a step with a base object is titled by it (as FlowItemsHelper's StepTitle): a renamed to-do shows its new name
                title.text = step.baseObjectTitle.ifEmpty { step.name }
                users.text = if (step.isMilestone()) "" else getStepUsers(step).mapNotNull { it?.displayName }.joinToString(", ")
                itemView.setOnClickListener { onStepClicked(step) }
                itemView.setOnLongClickListener { onStepLongClicked(step) }
            }
        }
    }
}
