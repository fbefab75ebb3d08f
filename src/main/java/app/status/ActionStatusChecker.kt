package app.status

import app.model2.BaseObject
import app.model2.Board
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowStep

/**
 * Where an action (a transaction and the workflow step it belongs to) stands now, read before an
 * edit of it is saved: whether its flow and step still exist, and whether the step or the action
 * was completed, skipped, canceled or deleted meanwhile.
 */
class ActionStatusChecker(action: BaseObject, step: WorkflowStep?) {

    private val workflow: Workflow? = step?.let { s ->
        Board(s.objectId).workflows.firstOrNull { it.id == s.workflow }
    }

    val isFlowFound: Boolean = workflow != null

    val isFlowDeleted: Boolean = workflow?.getBooleanProperty("is_deleted") ?: false

    val isStepFound: Boolean = step != null && workflow?.steps?.any { it.id == step.id } == true

    val isStepDeleted: Boolean = step?.isDeleted ?: false

    /** Step status 20: done. */
    val isStepCompleted: Boolean = step?.status == 20

    /** Step status 50: marked completed (skipped) without being done. */
    val isStepMarkedCompleted: Boolean = step?.status == 50

    val isStepCanceled: Boolean = step?.isCancelled ?: false

    val isActionDeleted: Boolean = (action as? Transaction)?.isDeleted ?: action.getBoolean("is_deleted")

    val isActionCompleted: Boolean = (action as? Transaction)?.isCompleted ?: false
}
