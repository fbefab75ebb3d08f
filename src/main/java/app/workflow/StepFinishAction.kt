/*
 * Completes a workflow step. Envelope steps (type 70) first mark their transaction completed
 * through EnvelopeManager, and then every step is removed from the fragment's flow.
 */
package app.workflow

import app.envelope.EnvelopeManager
import app.model2.Transaction
import app.model2.WorkflowStep

class StepFinishAction(private val step: WorkflowStep, private val fragment: WorkflowFragment) :
    () -> Unit {

    override fun invoke() {
        runCompletion()
    }

    private fun runCompletion() {
        // Envelope step
        if (step.type == 70) {
            val transaction = step.baseObject as Transaction
            EnvelopeManager.markCompleted(null, transaction)
        }
        fragment.presenter.removeFlowStep(step)
    }
}
