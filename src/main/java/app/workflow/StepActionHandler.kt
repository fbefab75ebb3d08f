package app.workflow

import android.os.Bundle
import app.model2.Binder2 as SignatureFile
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowStep
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity

class StepActionHandler(
    private val fragment: WorkflowFragment,
    private val finishDirectly: Boolean
) : (Workflow, WorkflowStep) -> Unit {

    override fun invoke(workflow: Workflow, step: WorkflowStep) {
        handleStep(workflow, step)
    }

    private fun handleStep(workflow: Workflow, step: WorkflowStep) {
        when (step.type) {
            // Steps backed by a transaction
            20, 30, 31, 40, 41, 73, 74, 75 -> {
                // These types are expected to carry a Transaction as base object. Any other object
                // makes the cast throw.
                val transaction = step.baseObject as Transaction
                // Only a completed transaction with detail status 50 is loaded again first. The
                // launch then waits for the callback and uses the loaded object's hasCustomFolder
                // instead of the flag on the step's copy.
                if (transaction.isCompleted && transaction.detailStatus == 50) {
                    // Load the full transaction before launching the step
                    fragment.presenter.loadTransactionObject(step, transaction) {
                        fragment.launchTransactionStep(
                            transaction, step, finishDirectly, it.hasCustomFolder
                        )
                    }
                } else {
                    // In every other case the launch is immediate and uses the step's own
                    // transaction for the folder flag.
                    fragment.launchTransactionStep(
                        transaction, step, finishDirectly, transaction.hasCustomFolder
                    )
                }
            }

            // Signature file step
            50 -> {
                // A completed file opens the signed view even when it has no pages, because only
                // incomplete files reach the page check. The !! throws if the step has no base
                // object.
                if (step.baseObject!!.isCompleted) {
                    fragment.openSignedStep(workflow, step)
                } else if ((step.baseObject as SignatureFile).pages.isEmpty()) {
                    fragment.openUnsignedStep(workflow, step)
                } else {
                    val data = Bundle().apply {
                        putString("workflow_binder_id", workflow.binderId)
                        putString("workflow_step_id", step.id)
                        putBoolean("esign_action_reopen", finishDirectly)
                    }
                    // Opens the e-sign editor on the file, with the bundle as the last argument so
                    // the editor receives the binder id, the step id and finishDirectly.
                    fragment.startActivity(
                        ESignActivity.newEditIntent(
                            fragment.requireActivity(),
                            step.objectId,
                            step.baseObject as SignatureFile, null, null, 4, true, data
                        )
                    )
                }
            }

            // Todo step
            60 -> {
                fragment.startActivity(
                    NewActionActivity.createTodoReopenIntent(
                        fragment.requireContext(),
                        step.objectId,
                        step.baseObject as TodoItem,
                        finishDirectly
                    )
                )
            }

            // Envelope step
            70 -> {
                // The envelope screen gets no finishDirectly flag.
                fragment.startActivity(
                    NewEnvelopeActivity.createIntent(
                        fragment.requireContext(),
                        step.objectId,
                        step.baseObject as Transaction
                    )
                )
            }
        }
    }

    companion object {
        const val TAG = "StepActionHandler"
    }
}
