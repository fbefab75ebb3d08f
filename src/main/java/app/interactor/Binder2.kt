/*
 * Declares the operations on a workflow of a binder. attach takes a Workflow with optional step
 * and milestone callbacks. The rest read its steps and milestones, subscribe to their lists, and
 * add, edit, reorder or remove steps, milestones, roles, role assignees and workspace variables.
 * Most requests report through a ResultCallback; updateStepOrderNumbers and updateFlowStatus
 * report through a pair of lambdas instead. The default members at the end hold no state: each one
 * only forwards to a declared member under another name.
 */
package app.interactor

import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.model2.WorkflowVariable
import org.json.JSONArray

/**
 * A flow (workflow) of a binder: its steps, milestones, roles and variables.
 */
interface Binder2 {
    val milestones: List<WorkflowMilestone>

    val steps: List<WorkflowStep>

    /**
     * The step and milestone callbacks default to null, so a caller may pass only the workflow;
     * the workflow itself is nullable as well.
     */
    fun attach(workflow: Workflow?, stepCallback: StepCallback? = null, milestoneCallback: MilestoneCallback? = null)

    fun subscribeSteps(callback: ResultCallback<List<WorkflowStep>>?)

    fun addFlowStepAfter(step: WorkflowStep, data: NewWorkflowStepData, callback: ResultCallback<Void>?)

    fun addListener(listener: WorkflowListener)

    fun removeFlowStep(step: WorkflowStep, callback: ResultCallback<Void>?)

    fun removeListener(listener: WorkflowListener)

    fun updateRoleAssignees(roleName2UserIds: MutableMap<String, String>, roleName2TeamIds: MutableMap<String, String>, callback: ResultCallback<Void>?)

    fun addRoles(roleLabels: List<String>, callback: ResultCallback<Void>?)

    fun removeMilestone(milestone: WorkflowMilestone, callback: ResultCallback<Void>?)

    fun subscribeMilestones(callback: ResultCallback<List<WorkflowMilestone>>?)

    fun createMilestone(data: NewMilestoneData, callback: ResultCallback<Void>?)

    fun unsubscribeAll()

    fun updateMilestone(milestone: WorkflowMilestone, newTitle: String?, newDescription: String?, callback: ResultCallback<Void>?)

    fun updateRoleLabel(roleName: String, roleLabel: String, callback: ResultCallback<Void>?)

    fun updateFlowStep(workflowStep: WorkflowStep, title: String, subtitle: String, callback: ResultCallback<Void>?)

    fun getRoleActionCount(roleName: String): Int

    /**
     * Success and failure come as two nullable lambdas rather than a ResultCallback; onFailure
     * gets an Int and a nullable String, the same shape as ResultCallback's onError(errorCode,
     * message).
     */
    fun updateStepOrderNumbers(steps: List<WorkflowStep>, baseOrderNumber: Float, onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?)

    fun retrieveWorkspaceVariables(callback: ResultCallback<List<WorkflowVariable>>)

    fun updateWorkflowOutgoing(steps: JSONArray?, callback: ResultCallback<Void>?)

    /**
     * Reports like updateStepOrderNumbers, through the same pair of nullable lambdas.
     */
    fun updateFlowStatus(newStatus: Int, onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?)

    fun updateWorkspaceVariables(wsVariables: MutableMap<String, String>, callback: ResultCallback<Void>?)

    fun removeRoleAssignee(roleName: String, callback: ResultCallback<Void>?)

    // The names callers use beside the declared ones.

    fun init(workflow: Workflow?, stepCallback: StepCallback? = null, milestoneCallback: MilestoneCallback? = null) =
        attach(workflow, stepCallback, milestoneCallback)

    /**
     * bind, like init and load, forwards its three arguments unchanged to attach, with the same
     * null defaults for both callbacks.
     */
    fun bind(workflow: Workflow?, stepCallback: StepCallback? = null, milestoneCallback: MilestoneCallback? = null) =
        attach(workflow, stepCallback, milestoneCallback)

    fun load(workflow: Workflow?, stepCallback: StepCallback? = null, milestoneCallback: MilestoneCallback? = null) =
        attach(workflow, stepCallback, milestoneCallback)

    /**
     * cleanup and release both do nothing but call unsubscribeAll.
     */
    fun cleanup() = unsubscribeAll()

    fun release() = unsubscribeAll()

    /**
     * Each name ending in 2 calls the method of the same name without the suffix, passing its
     * arguments unchanged.
     */
    fun subscribeSteps2(callback: ResultCallback<List<WorkflowStep>>?) = subscribeSteps(callback)

    fun subscribeMilestones2(callback: ResultCallback<List<WorkflowMilestone>>?) = subscribeMilestones(callback)

    fun removeFlowStep2(step: WorkflowStep, callback: ResultCallback<Void>?) = removeFlowStep(step, callback)

    fun removeMilestone2(milestone: WorkflowMilestone, callback: ResultCallback<Void>?) = removeMilestone(milestone, callback)

    fun updateStepOrderNumbers2(steps: List<WorkflowStep>, baseOrderNumber: Float, onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?) =
        updateStepOrderNumbers(steps, baseOrderNumber, onSuccess, onFailure)

    fun retrieveWorkspaceVariables2(callback: ResultCallback<List<WorkflowVariable>>) = retrieveWorkspaceVariables(callback)

    /**
     * A third name for retrieveWorkspaceVariables, beside retrieveWorkspaceVariables2.
     */
    fun retrieveVariables(callback: ResultCallback<List<WorkflowVariable>>) = retrieveWorkspaceVariables(callback)
}
