/*
 * Wraps the server operations of one attached workflow: each public method builds a Request
 * stamped with the workflow's binder and id and sends it through the SDK client. One-shot requests
 * route their Response to a companion handler, which calls success or error on the caller's
 * callback. Steps and milestones each have one list subscription keyed by a random UUID: the first
 * response fills stepsById or milestonesById, and later pushes apply ADD, UPDATE and DELETE to the
 * same map and notify stepCallback or milestoneCallback. A third subscription, on the variables
 * property, runs while at least one WorkflowListener is registered and turns each push into
 * onRolesChanged. Call attach before anything else, because every request reads workflow.
 */
package app.interactor

import android.text.TextUtils
import core.AppContext
import app.protocol.Request
import app.protocol.Response
import app.client.SdkClient
import app.model2.BoardUser
import app.model2.Binder2 as SignatureFile
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.User
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.model2.WorkflowVariable
import com.belrazo.util.Log
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs three independent subscriptions, each tracked by its own id field, where null means that
 * subscription is not active; the one-shot requests share no state beyond workflow and the SDK
 * client.
 */
open class WorkflowInteractor : Binder2 {

    /**
     * Set only by attach; until then requests carry a null binder and workflow id, and the steps
     * and milestones getters return empty lists.
     */
    private var workflow: Workflow? = null
    private var stepCallback: StepCallback? = null
    private var milestoneCallback: MilestoneCallback? = null

    /**
     * Each id is used both to register the SDK callback and as the request id of its subscribe
     * request, and the matching unsubscribe method drops the registration by that id.
     */
    private var stepsSubscriptionId: String? = null
    private var milestonesSubscriptionId: String? = null

    /**
     * Id of the variables subscription behind the WorkflowListener notifications; addListener
     * starts a subscription only while this is null, and resetSubscriptions sets it back to null.
     */
    private var requestId: String? = null

    /**
     * Insertion-ordered caches keyed by server id, so lists handed to subscribe callbacks keep
     * first-seen order; entries come from initial responses and ADD events and leave only on
     * DELETE events.
     */
    private val stepsById: MutableMap<String, WorkflowStep> = LinkedHashMap()
    private val milestonesById: MutableMap<String, WorkflowMilestone> = LinkedHashMap()

    /**
     * Resolved on first use, so creating an interactor does not touch AppContext until a request
     * or unsubscribe needs the client.
     */
    private val sdk: SdkClient by lazy { AppContext.getSdkClient() }

    /**
     * A set, so registering the same listener twice keeps one entry; iteration follows
     * registration order.
     */
    private val listeners: MutableSet<WorkflowListener> = LinkedHashSet()

    /**
     * Only stores the references: it neither subscribes nor clears stepsById or milestonesById, so
     * re-attaching another workflow keeps entries cached from the previous one.
     */
    override fun attach(workflow: Workflow?, stepCallback: StepCallback?, milestoneCallback: MilestoneCallback?) {
        this.workflow = workflow
        this.stepCallback = stepCallback
        this.milestoneCallback = milestoneCallback
    }

    /**
     * Subscribe/update steps data.
     */
    override fun subscribeSteps(callback: ResultCallback<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")
        // unsubscribe if necessary
        unsubscribeSteps()

        val req = Request("RETRIEVE_LIST")
        // A fresh id on every call, so a resubscribe never reuses the registration that
        // unsubscribeSteps just dropped.
        stepsSubscriptionId = UUID.randomUUID().toString()
        // onResponse goes to handleStepsResponse, which fills the cache and answers the caller's
        // callback; onUpdate goes to handleStepsUpdates, which edits the cache and notifies
        // stepCallback.
        sdk.registerSubscription(stepsSubscriptionId, object : SdkClient.ExtendedErrorCallback {
            override fun onUpdate(response: Response, requestId: String) {
                handleStepsUpdates(response)
            }

            override fun onResponse(response: Response, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleStepsResponse(response, callback)
            }
        })
        req.setRequestId(stepsSubscriptionId)
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        // Marks this RETRIEVE_LIST as a subscription; retrieveWorkspaceVariables sends the same
        // kind of request without this flag.
        req.setSubscribe(true)
        req.put("property", "steps")

        // list subscription request
        Log.i(TAG, "subscribeSteps(), req={}", req)
        sdk.subscribe(req)
    }

    override fun addFlowStepAfter(step: WorkflowStep, data: NewWorkflowStepData, callback: ResultCallback<Void>?) {
        val type = data.type
        val req = Request("ADD_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("type", type)
        req.put("tmp_board_id", data.tempBinderId)
        req.put("tmp_board_view_token", data.viewToken)
        // A missing insert point is sent as an empty string and a missing parallel flag as false,
        // so both keys are always in the request.
        req.put("insert_after_step_id", data.insertAfterStepId ?: "")
        req.put("is_parallel_with_prev_step", data.parallelWithPrevStep ?: false)
        // support workflow outgoing
        data.outgoings?.let {
            req.put("outgoing", it)
        }
        when (type) {
            // All these type codes share the transaction payload; data.actionObj must then be a
            // Transaction, or the cast throws ClassCastException before anything is sent.
            20, 70, 30, 31, 40, 41, 73, 74 -> {
                val doc = data.actionObj as Transaction
                req.put("name", doc.title)
                // A JSONException inside the try is only logged, and whatever was put into
                // jsonObject up to that point is still sent under "transaction".
                val jsonObject = JSONObject()
                try {
                    if (!TextUtils.isEmpty(doc.title)) {
                        jsonObject.put("title", doc.title)
                    }
                    if (doc.subTitle != null) {
                        jsonObject.put("sub_title", doc.subTitle)
                    }
                    // Zero marks an unset expiration, so the key is left out rather than sent as
                    // 0.
                    if (doc.expirationDate != 0L) {
                        jsonObject.put("expiration_date", doc.expirationDate)
                    }
                    jsonObject.put("due_in_timeframe", doc.dueInTimeframe)
                    jsonObject.put("exclude_weekends", doc.excludeWeekends)
                    if (!TextUtils.isEmpty(data.subType)) {
                        jsonObject.put("sub_type", data.subType)
                    }
                    if (doc.hasCustomFolder) {
                        jsonObject.put("has_custom_folder", true)
                        jsonObject.put("custom_folder_name", doc.customFolderName)
                    }
                    jsonObject.put("enable_decline", doc.enableDecline)
                    val jsonArray = JSONArray()
                    jsonObject.put("sequence", doc.sequence)
                    for (ws in doc.steps) {
                        val jStep = JSONObject()
                        jStep.put("sequence", ws.sequence)
                        jStep.put("order_number", ws.orderNumber.toString())
                        var createdUser: User? = null
                        // pick the chosen user that matches the step's assignee by user id or team id
                        if (ws.assignee != null && (!ws.assignee!!.userId.isNullOrEmpty() || !ws.assignee!!.teamId.isNullOrEmpty())) {
                            // The first user that matches wins: a match needs the assignee's
                            // userId to be non-empty and equal, or its teamId to be non-empty and
                            // equal. For example, an assignee with empty userId and teamId "t1"
                            // takes the first user whose teamId is "t1"; with no match the step
                            // gets no assignee key.
                            for (user in data.assignees) {
                                if (ws.assignee!!.userId.isNotEmpty() && user.userId == ws.assignee!!.userId || ws.assignee!!
                                        .teamId.isNotEmpty() && user.teamId == ws.assignee!!.teamId
                                ) {
                                    createdUser = user
                                    break
                                }
                            }
                        }
                        // A group-type BoardUser is sent as a team assignee by teamId; any other
                        // matched user is sent by userId.
                        if (createdUser is BoardUser && createdUser.isGroupType) {
                            jStep.put("assignee_team_id", createdUser.teamId)
                        } else if (createdUser != null) {
                            jStep.put("assignee_user_id", createdUser.userId)
                        }
                        jStep.put("actions", ws.actions)
                        // A type of 0 counts as unset and is left out of the step object.
                        if (ws.type != 0) {
                            jStep.put("type", ws.type)
                        }
                        jsonArray.put(jStep)
                    }
                    jsonObject.put("steps", jsonArray)
                    if (!TextUtils.isEmpty(data.customData)) {
                        jsonObject.put("custom_data", data.customData)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }
                // Sent as a serialized string, not as a nested JSON object.
                req.put("transaction", jsonObject.toString())
            }
            60 -> {
                val todo = data.actionObj as TodoItem
                req.put("name", todo.name)
                val todoObj = JSONObject()
                try {
                    if (!TextUtils.isEmpty(todo.name)) {
                        todoObj.put("name", todo.name)
                    }
                    if (todo.note != null) {
                        todoObj.put("note", todo.note)
                    }
                    // A due date of 0 counts as unset and is omitted, the same as the transaction
                    // expiration date.
                    if (todo.dueDate != 0L) {
                        todoObj.put("due_date", todo.dueDate)
                    }
                    todoObj.put("due_in_timeframe", todo.dueInTimeframe)
                    todoObj.put("exclude_weekends", todo.excludeWeekends)
                    todoObj.put("editable_editor_type", todo.editableEditorType)
                    todoObj.put("completable_editor_type", todo.completableEditorType)
                    var createdUser: User? = null
                    // Only the first chosen assignee is used for a to-do; with an empty list,
                    // assignee_user_id is sent as an empty string.
                    if (!data.assignees.isEmpty()) {
                        createdUser = data.assignees[0]
                    }
                    if (createdUser is BoardUser && createdUser.isGroupType) {
                        todoObj.put("assignee_team_id", createdUser.teamId)
                    } else {
                        todoObj.put("assignee_user_id", createdUser?.userId ?: "")
                    }
                    todoObj.put("sequence", todo.sequence)
                } catch (e: JSONException) {
                    Log.w(TAG, "", e)
                }
                req.put("todo", todoObj.toString())
            }
            // Type 50 expects a Binder2 object, imported here as SignatureFile, and produces the
            // esign payload.
            50 -> {
                val esignBoard = data.actionObj as SignatureFile
                val jEsign = JSONObject()
                req.put("name", esignBoard.name)
                try {
                    jEsign.put("name", esignBoard.name)
                    jEsign.put("description", esignBoard.description2)
                    jEsign.put("due_date", esignBoard.dueDate)
                    jEsign.put("due_in_timeframe", esignBoard.dueInTimeframe)
                    jEsign.put("exclude_weekends", esignBoard.isExcludeWeekends)
                    jEsign.put("sequence", esignBoard.sequence)
                    val array = JSONArray()
                    // Each signee becomes one entry carrying its sequence; an actor without a
                    // userId is sent by teamId instead.
                    for (signee in esignBoard.signees) {
                        val jSignee = JSONObject()
                        jSignee.put("sequence", signee.sequence)
                        val user = signee.actor
                        val userId = user?.userId
                        if (TextUtils.isEmpty(userId)) {
                            jSignee.put("assignee_team_id", user.teamId)
                        } else {
                            jSignee.put("assignee_user_id", userId)
                        }
                        array.put(jSignee)
                    }
                    // putOpt skips a key only when its value is null; the array is never null
                    // here, so signees is always present, possibly empty.
                    jEsign.putOpt("signees", array)
                } catch (e: Exception) {
                    Log.w(TAG, "", e)
                }
                req.put("esign", jEsign.toString())
            }
            else -> {
                Log.w(TAG, "addFlowStepAfter: step type not supported!")
            }
        }
        Log.d(TAG, "addFlowStepAfter: req={}", req)
        // stepsById is not changed here; onFlowStepAdded only reports success or the server's
        // error code and message.
        sdk.sendRequest(req) { response, reqId ->
            onFlowStepAdded(callback, response, reqId)
        }
    }

    /**
     * The first listener starts the variables subscription; later ones only join the set because
     * requestId is then non-null.
     */
    override fun addListener(listener: WorkflowListener) {
        listeners.add(listener)
        if (requestId == null) {
            subscribeWorkflowUpdates()
        }
    }

    /**
     * Sends only the step id; stepsById and stepCallback are not touched by this call.
     */
    override fun removeFlowStep(step: WorkflowStep, callback: ResultCallback<Void>?) {
        val req = Request("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("step_id", step.id)
        Log.i(TAG, "removeFlowStep(), req={}", req)
        sdk.sendRequest(req) { response, reqId ->
            onStepRemoved(callback, response, reqId)
        }
    }

    /**
     * Removing the last listener tears down the variables subscription; removing an unknown
     * listener while others remain changes nothing.
     */
    override fun removeListener(listener: WorkflowListener) {
        listeners.remove(listener)
        if (listeners.isEmpty() && requestId != null) {
            resetSubscriptions()
        }
    }

    /**
     * Update role name/user id associations.
     *
     * @param callback result callback
     */
    override fun updateRoleAssignees(roleName2UserIds: MutableMap<String, String>, roleName2TeamIds: MutableMap<String, String>, callback: ResultCallback<Void>?) {
        // Both maps go into one UPDATE array, user entries first and then team entries flagged
        // is_team. For example, {"Signer": "u1"} and {"Reviewer": "t9"} give two items, the second
        // with is_team true; a role in both maps appears twice.
        sendVariableUpdate(callback) { req ->
            val vars = JSONArray()
            for ((key, value) in roleName2UserIds) {
                vars.put(JSONObject()
                        .put("name", key)
                        .put("string_value", value))
            }
            for ((key, value) in roleName2TeamIds) {
                vars.put(JSONObject()
                        .put("name", key)
                        .put("string_value", value)
                        .put("is_team", true))
            }
            req.put("UPDATE", vars)
        }
    }

    override fun addRoles(roleLabels: List<String>, callback: ResultCallback<Void>?) {
        // Each label gets a new lowercase random UUID as its role name, so adding the same label
        // twice creates two roles; the generated names are not returned to the caller.
        sendVariableUpdate(callback) { req ->
            val roles = JSONArray()
            for (label in roleLabels) {
                roles.put(JSONObject()
                        .put("name", UUID.randomUUID().toString().lowercase())
                        .put("label", label))
            }
            req.put("ADD", roles)
        }
    }

    /**
     * Unsubscribe the milestone updates client handles.
     */
    private fun unsubscribeMilestones() {
        if (!TextUtils.isEmpty(milestonesSubscriptionId)) {
            sdk.unsubscribe(milestonesSubscriptionId)
            // Cleared so repeated calls do nothing; milestonesById keeps its entries.
            milestonesSubscriptionId = null
        }
    }

    // drops the roles subscription together with its listeners
    private fun resetSubscriptions() {
        // Clearing the listener set afterwards means the next addListener starts a new
        // subscription with a new id.
        sdk.unsubscribe(requestId)
        requestId = null
        listeners.clear()
    }

    /**
     * Sends only the milestone id; milestonesById is not changed by this call, and the result goes
     * to onMilestoneRemoved.
     */
    override fun removeMilestone(milestone: WorkflowMilestone, callback: ResultCallback<Void>?) {
        Log.d(TAG, "removeMilestone: ")
        val req = Request("DELETE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("milestone_id", milestone.id)
        Log.i(TAG, "removeMilestone(), req={}", req)
        sdk.sendRequest(req) { response, reqId ->
            onMilestoneRemoved(callback, response, reqId)
        }
    }

    /**
     * Puts a fresh WorkflowMilestone under each returned id, replacing any cached entry, then
     * answers with a copy of the whole cache; ids cached earlier but missing from this response
     * remain. A null response returns without calling callback.
     */
    private fun handleMilestonesResponse(response: Response?, callback: ResultCallback<List<WorkflowMilestone>>?) {
        if (response == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (response.status == Response.ResponseStatus.SUCCESS) {
            val data = response.data
            val ary = data.getList("milestones")
            for (o in ary) {
                val jo = o
                val stepId = jo.getString("id")
                val step = WorkflowMilestone(workflow?.binder, stepId)
                milestonesById[stepId] = step
            }
            callback?.onSuccess(ArrayList(milestonesById.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    override fun subscribeMilestones(callback: ResultCallback<List<WorkflowMilestone>>?) {
        Log.d(TAG, "subscribeMilestones: ")
        // unsubscribe if necessary
        unsubscribeMilestones()

        val req = Request("RETRIEVE_LIST")
        // New id per call, shared by the callback registration and the request id, and used later
        // by unsubscribeMilestones.
        milestonesSubscriptionId = UUID.randomUUID().toString()
        // onResponse fills milestonesById through handleMilestonesResponse; onUpdate edits it
        // through handleMilestonesUpdates and notifies milestoneCallback.
        sdk.registerSubscription(milestonesSubscriptionId, object : SdkClient.ExtendedErrorCallback {
            override fun onUpdate(response: Response, requestId: String) {
                handleMilestonesUpdates(response)
            }

            override fun onResponse(response: Response, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleMilestonesResponse(response, callback)
            }
        })
        req.setRequestId(milestonesSubscriptionId)
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.setSubscribe(true)
        req.put("property", "milestones")

        // list subscription request
        Log.i(TAG, "subscribeMilestones(), req={}", req)
        sdk.subscribe(req)
    }

    /**
     * Groups one pushed batch by operation: ADD reuses a cached step or creates one, UPDATE
     * reports only ids already cached, and DELETE removes and reports cached ids. Unknown ids and
     * other operation values are skipped, and a non-SUCCESS status is ignored.
     */
    private fun handleStepsUpdates(response: Response?) {
        if (response == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }
        Log.d(TAG, "handleStepsUpdates: $response")

        // handle create/update/delete events
        if (response.status == Response.ResponseStatus.SUCCESS) {
            val updatedSteps: MutableList<WorkflowStep> = ArrayList()
            val addedSteps: MutableList<WorkflowStep> = ArrayList()
            val deletedSteps: MutableList<WorkflowStep> = ArrayList()
            val data = response.data
            val stepList = data.getList("steps")
            for (c in stepList) {
                val id = c.getString("id")
                val action = c.getString("operation")
                var step: WorkflowStep?
                if (("ADD" == action)) {
                    step = stepsById[id]
                    if (step == null) {
                        step = WorkflowStep(workflow?.binder, id)
                        stepsById[id] = step
                    }
                    addedSteps.add(step)
                } else if (("UPDATE" == action)) {
                    step = stepsById[id]
                    if (step != null) {
                        updatedSteps.add(step)
                    }
                } else if (("DELETE" == action)) {
                    step = stepsById.remove(id)
                    if (step != null) {
                        deletedSteps.add(step)
                    }
                }
            }

            // notify updated
            if (!addedSteps.isEmpty()) {
                // Callbacks fire in the order added, updated, removed, each at most once per batch
                // and only with a non-empty list.
                stepCallback?.onStepsAdded(addedSteps)
            }
            if (!updatedSteps.isEmpty()) {
                stepCallback?.onStepsUpdated(updatedSteps)
            }
            if (!deletedSteps.isEmpty()) {
                stepCallback?.onStepsRemoved(deletedSteps)
            }
        }
    }

    /**
     * Same pattern as handleMilestonesResponse: returned ids are added to or replaced in stepsById
     * without clearing it, and the callback receives a copy of every cached step.
     */
    private fun handleStepsResponse(response: Response?, callback: ResultCallback<List<WorkflowStep>>?) {
        if (response == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (response.status == Response.ResponseStatus.SUCCESS) {
            val data = response.data
            val ary = data.getList("steps")
            for (o in ary) {
                val jo = o
                val stepId = jo.getString("id")
                val step = WorkflowStep(workflow?.binder, stepId)
                stepsById[stepId] = step
            }
            callback?.onSuccess(ArrayList(stepsById.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * The name is always sent, the description only when non-empty, and order_number as the string
     * form of data.orderNum; the result goes to onMilestoneCreated.
     */
    override fun createMilestone(data: NewMilestoneData, callback: ResultCallback<Void>?) {
        Log.d(TAG, "createMilestone: ")
        val req = Request("ADD_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            req.put("description", data.description)
        }
        req.put("order_number", data.orderNum.toString())
        Log.d(TAG, "createMilestone: req={}", req)
        sdk.sendRequest(req) { response, reqId ->
            onMilestoneCreated(callback, response, reqId)
        }
    }

    /**
     * Drops all three subscriptions. The step and milestone caches, the attached workflow and its
     * callbacks are kept, but resetSubscriptions also empties the listener set.
     */
    override fun unsubscribeAll() {
        unsubscribeSteps()
        unsubscribeMilestones()
        resetSubscriptions()
    }

    /**
     * Unsubscribe the steps updates client handles.
     */
    private fun unsubscribeSteps() {
        if (!TextUtils.isEmpty(stepsSubscriptionId)) {
            sdk.unsubscribe(stepsSubscriptionId)
            // Cleared so repeated calls do nothing; stepsById keeps its entries.
            stepsSubscriptionId = null
        }
    }

    private fun subscribeWorkflowUpdates() {
        // Set before the request is sent, so another addListener during the wait does not start a
        // second subscription.
        requestId = UUID.randomUUID().toString()

        val req = Request("RETRIEVE_LIST")
        req.setRequestId(requestId)
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("property", "variables")
        req.setSubscribe(true)
        // Only onUpdate acts: every push tells each listener onRolesChanged without reading the
        // response, and the initial response is ignored.
        sdk.registerSubscription(requestId, object : SdkClient.ExtendedErrorCallback {
            override fun onUpdate(response: Response, requestId: String) {
                Log.d(TAG, "subscribeRoles(), resp={}", response)
                // Iterates a snapshot copy, so a listener that adds or removes listeners inside
                // onRolesChanged does not disturb the loop.
                val listeners: MutableList<WorkflowListener> = ArrayList(listeners)
                for (listener in listeners) {
                    listener.onRolesChanged()
                }
            }

            override fun onResponse(response: Response, requestId: String) {
            }
        })

        Log.d(TAG, "subscribeRoles(), req={}", req)
        sdk.subscribe(req)
    }

    /**
     * Same grouping as handleStepsUpdates, applied to milestonesById and milestoneCallback; an
     * operation other than ADD, UPDATE or DELETE falls through the when with no effect.
     */
    private fun handleMilestonesUpdates(response: Response?) {
        if (response == null) {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }
        Log.d(TAG, "handleMilestonesUpdates: $response")

        // handle create/update/delete events
        if (response.status == Response.ResponseStatus.SUCCESS) {
            val addedMilestones: MutableList<WorkflowMilestone> = ArrayList()
            val updatedMilestones: MutableList<WorkflowMilestone> = ArrayList()
            val deletedMilestones: MutableList<WorkflowMilestone> = ArrayList()
            val data = response.data
            val milestoneList = data.getList("milestones")
            for (c in milestoneList) {
                val id = c.getString("id")
                val action = c.getString("operation")
                var milestone: WorkflowMilestone?
                when (action) {
                    "ADD" -> {
                        milestone = milestonesById[id]
                        if (milestone == null) {
                            milestone = WorkflowMilestone(workflow?.binder, id)
                            milestonesById[id] = milestone
                        }
                        addedMilestones.add(milestone)
                    }
                    "UPDATE" -> {
                        milestone = milestonesById[id]
                        if (milestone != null) {
                            updatedMilestones.add(milestone)
                        }
                    }
                    "DELETE" -> {
                        milestone = milestonesById.remove(id)
                        if (milestone != null) {
                            deletedMilestones.add(milestone)
                        }
                    }
                }
            }

            // notify updated
            if (!addedMilestones.isEmpty()) {
                milestoneCallback?.onMilestonesAdded(addedMilestones)
            }
            if (!updatedMilestones.isEmpty()) {
                milestoneCallback?.onMilestonesUpdated(updatedMilestones)
            }
            if (!deletedMilestones.isEmpty()) {
                milestoneCallback?.onMilestonesRemoved(deletedMilestones)
            }
        }
    }

    override val milestones: List<WorkflowMilestone>
        get() {
            // Reads the attached workflow's model, not milestonesById, so it can differ from what
            // the subscription has cached.
            return workflow?.milestones ?: run {
                Log.w(TAG, "getMilestones: invalid workflow!")
                emptyList()
            }
        }

    override val steps: List<WorkflowStep>
        get() {
            // Returns the workflow's filteredSteps rather than the stepsById cache; without an
            // attached workflow the result is an empty list.
            return workflow?.filteredSteps ?: run {
                Log.w(TAG, "getSteps: invalid workflow!")
                emptyList()
            }
        }

    /**
     * Sends only the fields that changed: name when newTitle differs from the current title, and
     * description when newDescription differs from the current one. The milestone id is always
     * included.
     */
    override fun updateMilestone(milestone: WorkflowMilestone, newTitle: String?, newDescription: String?, callback: ResultCallback<Void>?) {
        Log.d(TAG, "updateMilestone: newTitle=$newTitle, newDescription=$newDescription")
        val req = Request("UPDATE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        if (milestone.title != newTitle) {
            Log.d(TAG, "updateMilestone: name changed")
            req.put("name", newTitle)
        }
        if (milestone.description != newDescription) {
            Log.d(TAG, "updateMilestone: description changed")
            req.put("description", newDescription)
        }
        req.put("milestone_id", milestone.id)
        Log.d(TAG, "updateMilestone: req={}", req)
        sdk.sendRequest(req) { response, reqId ->
            onMilestoneUpdated(callback, response, reqId)
        }
    }

    /**
     * Update mapping between role names and roles' labels.
     *
     * @param roleName  the name of a role that needs to be modified.
     * @param roleLabel the new role's label that will be used to replace the existing one.
     * @param callback  result callback.
     */
    override fun updateRoleLabel(roleName: String, roleLabel: String, callback: ResultCallback<Void>?) {
        // A single-item UPDATE array carrying only name and label, with no string_value.
        sendVariableUpdate(callback) { req: Request ->
            val vars: JSONArray = JSONArray()
                    .put(JSONObject()
                            .put("name", roleName)
                            .put("label", roleLabel))
            req.put("UPDATE", vars)
        }
    }

    /**
     * An empty title leaves name out, but description is always sent, even when subtitle is empty.
     */
    override fun updateFlowStep(workflowStep: WorkflowStep, title: String, subtitle: String, callback: ResultCallback<Void>?) {
        val requestId = UUID.randomUUID().toString()
        val req = Request("UPDATE_WORKFLOW_STEP")
        req.setRequestId(requestId)
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("step_id", workflowStep.id)
        if (!TextUtils.isEmpty(title)) {
            req.put("name", title)
        }
        req.put("description", subtitle)
        Log.i(TAG, "updateFlowStep(), request={}", req)
        sdk.sendRequest(req) { response, reqId -> onStepUpdated(callback, response, reqId) }
    }

    /**
     * Get the role's action count.
     *
     * @return the role's action count, or 0 if it is not known.
     */
    override fun getRoleActionCount(roleName: String): Int {
        // Falls back to 0 when the map has no entry for roleName.
        return queryRoleActionCounts(listOf(roleName))[roleName] ?: 0
    }

    /**
     * Renumbers steps in list order, starting 100 above baseOrderNumber. With base 200f and three
     * steps the order numbers are "300.0", "400.0" and "500.0". An empty list reports success at
     * once without sending a request.
     */
    override fun updateStepOrderNumbers(steps: List<WorkflowStep>, baseOrderNumber: Float, onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            // nothing to do
            onSuccess?.invoke()
            return
        }
        val req = Request("BATCH_UPDATE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        val ary = JSONArray()
        var idx = baseOrderNumber
        for (s in steps) {
            idx += 100f
            val jo = JSONObject()
            jo.put("step_id", s.id)
            jo.put("order_number", idx.toString())
            ary.put(jo)
        }
        req.put("steps", ary)
        // Sent as a request parameter rather than a body field, as in updateWorkflowOutgoing and
        // updateFlowStatus.
        req.putParam("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        sdk.sendRequest(req) { response, reqId ->
            notifyBatchResult(onSuccess, onFailure, response, reqId)
        }
    }

    /**
     * One-shot read of the same variables property the listener subscription watches; it is not
     * flagged as a subscription, and onVariablesRetrieved keeps only workspace variables.
     */
    override fun retrieveWorkspaceVariables(callback: ResultCallback<List<WorkflowVariable>>) {
        // retrieve the workflow variables
        val subRequestId = UUID.randomUUID().toString()
        val req = Request("RETRIEVE_LIST")
        req.setRequestId(subRequestId)
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("property", "variables")
        Log.d(TAG, "retrieveWorkspaceVariables: req=$req")
        sdk.sendRequest(req) { response, reqId ->
            onVariablesRetrieved(this, callback, response, reqId)
        }
    }

    // API to update the outgoings for steps within the workflow
    override fun updateWorkflowOutgoing(steps: JSONArray?, callback: ResultCallback<Void>?) {
        Log.i(TAG, "updateWorkflowOutgoing()")
        val requestId = UUID.randomUUID().toString()

        val req = Request("UPDATE_WORKFLOW_STEP_OUTGOING")
        req.putParam("supress_feed", true)
        req.setRequestId(requestId)
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        // The caller's array is put into the request as given; the result goes to
        // onOutgoingUpdated.
        req.put("steps", steps)

        Log.i(TAG, "updateWorkflowOutgoing(), request={}", req)
        sdk.sendRequest(req) { response, reqId -> onOutgoingUpdated(callback, response, reqId) }
    }

    override fun updateFlowStatus(newStatus: Int, onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")
        val req = Request("UPDATE_WORKFLOW_STATUS")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        // Unlike the other requests, the workflow id goes in a workflow_id field instead of
        // req.workflowId.
        req.put("workflow_id", workflow?.id)
        req.put("workflow_status", newStatus)
        req.putParam("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        sdk.sendRequest(req) { response, reqId ->
            notifyResult(onSuccess, onFailure, response, reqId)
        }
    }

    override fun updateWorkspaceVariables(wsVariables: MutableMap<String, String>, callback: ResultCallback<Void>?) {
        // Each entry becomes an UPDATE item typed "string" and tagged with the workspace-variable
        // code, the same code onVariablesRetrieved filters on.
        sendVariableUpdate(callback) { req: Request ->
            val vars = JSONArray()
            for ((key, value) in wsVariables) {
                vars.put(JSONObject()
                        .put("name", key)
                        .put("string_value", value)
                        .put("variable_type", "string")
                        .put("var_type_custom", WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.code))
            }
            req.put("UPDATE", vars)
        }
    }

    override fun removeRoleAssignee(roleName: String, callback: ResultCallback<Void>?) {
        // A DELETE item naming only the role variable.
        sendVariableUpdate(callback) { req: Request ->
            val vars: JSONArray = JSONArray()
                    .put(JSONObject()
                            .put("name", roleName))
            req.put("DELETE", vars)
        }
    }

    /**
     * Shared by every variable edit: the lambda adds its ADD, UPDATE or DELETE array before the
     * request is logged and sent, and onVariableUpdated handles the result.
     */
    private fun sendVariableUpdate(callback: ResultCallback<Void>?, addDataItem: (Request) -> Unit) {
        val req = Request("UPDATE_WORKFLOW_VARIABLE")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        addDataItem(req)
        Log.d(TAG, "updateVariable, req=$req")
        sdk.sendRequest(req) { response, reqId -> onVariableUpdated(callback, response, reqId) }
    }

    private fun queryRoleActionCounts(roleNames: List<String>): MutableMap<String, Int?> {
        // Every requested name is seeded with 0, so a lookup for any requested role finds a value;
        // onRoleActionCount later overwrites only entries already present in this same map.
        val actionCount: MutableMap<String, Int?> = LinkedHashMap()
        for (roleName in roleNames) {
            actionCount[roleName] = 0
        }

        val req = Request("QUERY_WORKFLOW_ROLE_ACTION_COUNT")
        req.setRequestId(UUID.randomUUID().toString())
        req.binder = workflow?.binder
        req.workflowId = workflow?.id
        req.put("role_names", roleNames)
        Log.d(TAG, "queryRoleActionCount, req=$req")
        sdk.sendRequest(req) { response, reqId -> onRoleActionCount(actionCount, response, reqId) }
        return actionCount
    }

    companion object {
        private const val TAG = "BinderWorkflowInteractor"

        /**
         * SUCCESS goes to onSuccess, and any other status goes to onFailure with the server's
         * error code and message; either callback may be null.
         */
        private fun notifyResult(onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?, response: Response, reqId: String?) {
            if (response.status == Response.ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.errorCode, response.errorMessage)
            }
        }

        private fun notifyBatchResult(onSuccess: (() -> Unit)?, onFailure: ((Int, String?) -> Unit)?, response: Response, @Suppress("unused") reqId: String?) {
            if (response.status == Response.ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.errorCode, response.errorMessage)
            }
        }

        /**
         * A companion function, so it takes the interactor to reach its workflow's binder. Each
         * returned id becomes a WorkflowVariable, and only variables whose varType equals the
         * workspace-variable code are passed on; a null response returns without calling callback.
         */
        private fun onVariablesRetrieved(workflowInteractor: WorkflowInteractor, callback: ResultCallback<List<WorkflowVariable>>, response: Response?, reqId: String?) {
            if (response == null) {
                Log.w(TAG, "retrieveWorkspaceVariables(), no response")
                return
            }
            Log.d(TAG, "retrieveWorkspaceVariables: response=$response")
            if (response.status == Response.ResponseStatus.SUCCESS) {
                val data = response.data
                val ary = data.getList("variables")
                val vars: MutableList<WorkflowVariable> = ArrayList()
                for (o in ary) {
                    val jo = o
                    val varId = jo.getString("id")
                    val variable = WorkflowVariable(workflowInteractor.workflow?.binder, varId)
                    if (variable.varType == WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.code) {
                        // only workspace variable
                        vars.add(variable)
                    }
                }
                callback.onSuccess(vars)
            } else {
                callback.onError(response.errorCode, response.errorMessage)
            }
        }

        /**
         * Judges success by isSuccess, where several sibling handlers compare status with SUCCESS
         * instead.
         */
        private fun onFlowStepAdded(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            Log.d(TAG, "addFlowStepAfter: resp={}", response)
            if (response.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        private fun onStepRemoved(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            if (response.status == Response.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        private fun onMilestoneCreated(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            Log.d(TAG, "createMilestone: resp={}", response)
            if (response.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        private fun onMilestoneRemoved(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            if (response.status == Response.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        private fun onMilestoneUpdated(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            Log.d(TAG, "updateMilestone: resp={}", response)
            if (response.isSuccess) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        private fun onStepUpdated(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            Log.i(TAG, "updateFlowStep(), response={}", response)
            if (response.status == Response.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        /**
         * Logs the response first, then returns early when the caller passed no callback.
         */
        private fun onVariableUpdated(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            Log.d(TAG, "updateVariable, resp=$response")
            callback ?: return
            if (response.isSuccess) {
                callback.onSuccess(null)
            } else {
                callback.onError(response.errorCode, response.errorMessage)
            }
        }

        private fun onOutgoingUpdated(callback: ResultCallback<Void>?, response: Response, @Suppress("unused") reqId: String?) {
            Log.i(TAG, "updateWorkflowOutgoing(), response={}", response)
            if (response.status == Response.ResponseStatus.SUCCESS) {
                callback?.onSuccess(null)
            } else {
                callback?.onError(response.errorCode, response.errorMessage)
            }
        }

        /**
         * Writes counts into the map returned earlier by queryRoleActionCounts. Names the server
         * returns that were not requested are ignored, and a failed response or missing roles list
         * leaves every entry at 0.
         */
        private fun onRoleActionCount(actionCount: MutableMap<String, Int?>, response: Response, @Suppress("unused") reqId: String?) {
            Log.d(TAG, "queryRoleActionCount, resp=$response")
            if (!response.isSuccess) {
                return
            }
            val data = response.data ?: return
            val roles = data.getList("roles") ?: return
            for (o in roles) {
                val varName = o.getString("name")
                varName?.let {
                    if (actionCount.containsKey(varName)) {
                        val count = o.getInt("action_count")
                        actionCount[varName] = count
                    }
                }
            }
        }
    }
}
