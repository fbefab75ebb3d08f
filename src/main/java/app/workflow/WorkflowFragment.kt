package app.workflow

import android.os.Bundle
import app.model2.Binder2
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity
import app.workflow.step.WorkflowStepEditFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.workflow.WorkflowStepDetailsActivity
import parcel.ParcelUtil
import workflow.WorkflowBaseFragment

/**
 * The workflow of an open project (ProjectActivity's workflow pane): tapping a step opens it
 * through StepActionHandler, a long press removes it.
 */
class WorkflowFragment : WorkflowBaseFragment() {

    override fun isWorkflowEditable(): Boolean = true

    override fun openStep(workflow: Workflow, step: WorkflowStep, args: Bundle) {
        // a conditional branch (type 4) has no action page (StepActionHandler does nothing for
        // it): its details open (WorkflowStepDetailsActivity), with the arguments prepared
        if (step.type == 4) {
            val vo = WorkflowStepVO()
            vo.copyFrom(step)
            args.putParcelable(WorkflowStepVO.NAME, ParcelUtil.wrap(vo))
            startActivity(android.content.Intent(requireContext(), WorkflowStepDetailsActivity::class.java).putExtras(args))
            return
        }
        StepActionHandler(this, false).invoke(workflow, step)
    }

    /** A milestone opens in the milestone editor (its name and description), as BinderActionUtil.openNewMilestone opens a new one. */
    override fun openMilestone(workflow: Workflow, milestone: WorkflowMilestone) {
        val vo = WorkflowMilestoneVO()
        vo.copyFrom(milestone)
        val extras = Bundle()
        extras.putString("dest_binder_id", workflow.objectId)
        extras.putParcelable("action_obj", ParcelUtil.wrap(vo))
        FragmentNavigator.startFragment(requireContext(), MXStackActivity::class.java, WorkflowStepEditFragment::class.java, extras)
    }

    /** Opens the action a transaction step stands for in its workspace. */
    fun launchTransactionStep(transaction: Transaction, step: WorkflowStep, finishDirectly: Boolean, hasCustomFolder: Boolean) {
        startActivity(TransactionDetailActivity.createIntent(requireContext(), step.objectId, transaction.id))
    }

    /** A signed (completed) signature file opens in the viewer. */
    fun openSignedStep(workflow: Workflow, step: WorkflowStep) {
        startActivity(ESignActivity.newIntentWithArgs(requireContext(), step.objectId, step.baseObject as Binder2, 2, stepArgs(workflow, step)))
    }

    /** A signature file with no pages yet opens for preparing. */
    fun openUnsignedStep(workflow: Workflow, step: WorkflowStep) {
        startActivity(ESignActivity.newIntentWithArgs(requireContext(), step.objectId, step.baseObject as Binder2, 1, stepArgs(workflow, step)))
    }

    /** The members changed: step rows show their participants again. */
    fun refreshMembers() {
        stepsAdapter.notifyDataSetChanged()
    }

    private fun stepArgs(workflow: Workflow, step: WorkflowStep): Bundle = Bundle().apply {
        putString("workflow_binder_id", workflow.binderId)
        putString("workflow_step_id", step.id)
    }
}
