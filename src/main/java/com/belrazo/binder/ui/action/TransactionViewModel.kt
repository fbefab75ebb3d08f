package com.belrazo.binder.ui.action

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.callbacks.AssigneeType
import app.callbacks.DueConfig
import app.callbacks.ExecutionMode
import app.callbacks.StepWrapper
import app.interactor.BinderTransactionInteractor
import app.interactor.ResultCallback
import app.interactor.TransactionListInteractor
import app.model2.Board
import app.model2.BinderReference
import app.model2.Transaction
import app.step.ActionStep
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import model.ActionData
import org.json.JSONArray
import org.json.JSONObject

/**
 * View model of the actions that are transactions (approval, acknowledgement, file request, form,
 * meet request, to-do): one step per assignee, each step with the actions of actionTemplate.
 * actionData, options and actionOptions are the action being created (workflowInfo) under the
 * names the screens use.
 */
abstract class TransactionViewModel : ActionViewModel<Transaction>() {

    internal val options: ActionData
        get() = workflowInfo
    internal val actionOptions: ActionData
        get() = workflowInfo
    /** Title shown while no name is typed (the integration's service name...). */
    var tempTitle: String? = null

    /** The transaction being edited: the one set by the screen, else the draft or the template. */
    open var transaction: Transaction? = null
        get() = field ?: draft ?: template

    /** The step (and its actions) each assignee gets. */
    abstract val actionTemplate: ActionStep

    /** What the transaction carries as custom_data. */
    open val customData: String
        get() = workflowInfo.customData ?: ""

    /** Rebuilds actionData.steps from the assignees (updateStepActions). */
    open fun reloadData() {
        updateStepActions { it.addAll(actionTemplate.actions) }
    }

    /** The template (or draft) being edited was bound: its name, description, due date and assignees are shown to be changed. */
    open fun onTemplateLoaded(template: Transaction) {
        workflowInfo.title = template.title
        workflowInfo.description = template.subTitle
        workflowInfo.dueDate = template.dueDate
        template.steps.mapNotNullTo(members) { step -> step.assignee?.let { StepWrapper(step.id, it, assigneeTypeOf(step)) } }
    }

    /** What the assignee of a loaded step does (a file request's uploader or reviewer). */
    open fun assigneeTypeOf(step: Transaction.TransactionStep): AssigneeType = AssigneeType.NORMAL

    open fun supportsPreparation(): Boolean = false

    open fun stepsChanged(transaction: Transaction): Boolean = false

    open fun Transaction.isCustomDataChanged(): Boolean = customData != this@TransactionViewModel.customData

    /** The assignees picked differ from the ones the template's steps have. */
    fun assigneeChanged(template: Transaction): Boolean {
        val picked = members.mapNotNull { it.assignee?.userId }.toSet()
        val current = template.steps.mapNotNull { it.assignee?.userId }.toSet()
        return picked != current
    }

    /** Parallel (all steps at one order number) or in sequence differs from the transaction's. */
    fun signingOrderChanged(transaction: Transaction): Boolean {
        val parallel = transaction.steps.map { it.orderNumber }.distinct().size <= 1
        return parallel != (workflowInfo.executionMode == ExecutionMode.PARALLEL)
    }

    /** What the assignees may do (decline) differs from the transaction's. */
    fun assigneeOptionsChanged(transaction: Transaction): Boolean =
        workflowInfo.enableDecline != transaction.enableDecline

    /** Reopened here (not by the server): the edited transaction is reopened by this screen. */
    fun isReopenByLocal(): Boolean = workflowInfo.isReopen && transaction != null

    /**
     * Adds to steps/stepGroups the changes of an edited transaction; true when there is one.
     */
    open fun fillObjStepsRequest(transaction: Transaction, steps: JSONArray, stepGroups: JSONArray, attachmentsChanged: Boolean): Boolean {
        val reassigned = assigneeChanged(transaction)
        if (reassigned) {
            // the old steps go, the picked assignees' steps take their place
            transaction.steps.forEach { steps.put(JSONObject().put("step_id", it.id).put("is_deleted", true)) }
            workflowInfo.steps.forEach { steps.put(it.toJson()) }
        }
        return attachmentsChanged || reassigned || stepsChanged(transaction) || transaction.isCustomDataChanged()
    }

    /** Called by the assignee screens before the preview. */
    fun prepareSteps() {
        workflowInfo.title = workflowInfo.title ?: tempTitle
        workflowInfo.customData = customData
        reloadData()
    }

    override fun commitBinder() {
        commitTransaction(false)
    }

    override fun commitTemplate() {
        val edited = template
        if (edited != null && !TextUtils.isEmpty(edited.id)) {
            updateTransaction(edited)
            return
        }
        commitTransaction(true)
    }

    /** The action opened for edit is changed (UPDATE_TRANSACTION): name, description, due date, assignees; reopened when the screen reopens it. */
    private fun updateTransaction(edited: Transaction) {
        prepareSteps()
        val interactor = BinderTransactionInteractor()
        interactor.subscribeBinder(edited, null)
        val info = workflowInfo
        interactor.updateItem(info.title, info.description, DueConfig(info.dueDate, info.dueInTimeframe), null, 0, null, null,
            false, null, { txn, steps, groups -> fillObjStepsRequest(txn, steps, groups, false) }, false, false, false, null,
            null, null, object : ResultCallback<Boolean> {
                override fun onSuccess(response: Boolean?) {
                    if (isReopenByLocal()) {
                        interactor.setPublic(true, null)
                    }
                    onCommitFinished()
                    commitState.postValue(ActionState.COMMITTED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    postError(errorCode, message)
                    commitState.postValue(ActionState.FAILED)
                }
            })
    }

    override fun commitWorkflow() {
        commitTransaction(false)
    }

    /**
     * A new step of a flow (the add-step screen): the action is made in the temporary binder and
     * added to the flow after the current step (addFlowStep, ADD_WORKFLOW_STEP), as NewTodoViewModel
     * adds a to-do. A step of no flow makes the action in the binder.
     */
    override fun commitStep() {
        val flowId = newStep?.workflowId?.ifEmpty { binder?.workflow?.id } ?: ""
        if (TextUtils.isEmpty(flowId)) {
            commitTransaction(false)
            return
        }
        commitTransaction(false, tempBinder)
    }

    private fun commitTransaction(asTemplate: Boolean, into: Board? = null) {
        prepareSteps()
        val interactor = TransactionListInteractor()
        interactor.setBinder(into ?: binder)
        interactor.createTemplateOrTransaction(workflowInfo, asTemplate, object : ResultCallback<Transaction> {
            override fun onSuccess(response: Transaction?) {
                Log.d(TAG, "commit: created $response")
                val files = uploadedFiles.values.toList()
                if (response == null || files.isEmpty()) {
                    committed(response, into)
                    return
                }
                // the files go with the action on both paths: a flow's step copies them from the temporary binder
                interactor.addAttachmentsTo(into ?: binder, response, files, 0, null, object : ResultCallback<List<BinderReference>> {
                    override fun onSuccess(files: List<BinderReference>?) {
                        committed(response, into)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        postError(errorCode, message)
                        commitState.postValue(ActionState.FAILED)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "commit: errorCode=$errorCode, message=$message")
                postError(errorCode, message)
                commitState.postValue(ActionState.FAILED)
            }
        })
    }

    /** The action is made (with its files): a flow's action is then added to the flow as its step. */
    private fun committed(response: Transaction?, into: Board?) {
        if (into == null) {
            onCommitFinished()
            commitState.postValue(ActionState.COMMITTED)
            return
        }
        viewModelScope.launch {
            if (addFlowStep(response, generateTempBinderViewToken())) {
                onCommitFinished()
                commitState.postValue(ActionState.COMMITTED)
            } else {
                commitState.postValue(ActionState.FAILED)
            }
        }
    }

    companion object {
        private const val TAG = "TransactionViewModel"
    }
}

/** One step per assignee, in order, each with the actions addActions puts in. */
fun TransactionViewModel.updateStepActions(addActions: (MutableList<Transaction.Action>) -> Unit) {
    val steps = mutableListOf<ActionStep>()
    var order = 1
    for (wrapper in members) {
        val step = ActionStep()
        step.assignee = wrapper.assignee
        step.orderNumber = if (workflowInfo.executionMode == ExecutionMode.PARALLEL) 1 else order++
        addActions(step.actions)
        steps.add(step)
    }
    workflowInfo.steps = steps
}
