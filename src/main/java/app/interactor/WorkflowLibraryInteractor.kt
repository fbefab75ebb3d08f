/*
 * Lists workflow templates and creates a board from one by sending requests through a lazily
 * obtained SDK client. Two suspend functions each wrap one listing request in a cancellable
 * coroutine, rebuild a cache map keyed by template binder id on success, and resume with a
 * snapshot of that map. Callback-style wrappers launch them on the main thread and hand the lists
 * to a ResultCallback. useTemplate turns UseTemplateData into a USE_WORKFLOW_TEMPLATE request,
 * adds only the fields that are set, and merges several variable sources into one array. On error
 * 413 it deletes the board the server names.
 */
package app.interactor

import android.text.TextUtils
import core.AppContext
import app.client.SdkClient
import app.model2.Board
import app.model2.User
import app.model2.UserBinder
import app.model2.UserTeam
import app.model2.WorkflowVariable
import app.protocol.Request
import app.protocol.Response
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Interactor for the workflow template library, talking to the binder backend through the SDK.
 */
class WorkflowLibraryInteractor {
    /**
     * Insertion-ordered cache of the organization-level templates, cleared and refilled only by a
     * successful retrieveUserTemplates response.
     */
    private val userTemplatesMap = LinkedHashMap<String, UserBinder>()
    /**
     * Shared by folder-filtered and unfiltered listings, so whichever successful response arrives
     * last defines its contents.
     */
    private val folderTemplatesMap = LinkedHashMap<String, UserBinder>()
    /**
     * Resolved from AppContext on first use rather than at construction.
     */
    private val binderSdk: SdkClient by lazy {
        AppContext.getSdkClient()
    }

    /**
     * Returns the live map typed as read-only, so callers see later refreshes rather than a copy.
     */
    val userTemplates: Map<String, UserBinder>
        get() = userTemplatesMap
    val folderTemplates: Map<String, UserBinder>
        get() = folderTemplatesMap

    /**
     * The callback gets whatever retrieveOrgTemplates resumes with, which after a failed response
     * is the previous cache contents.
     */
    fun retrieveFolderTemplates(folder: UserBinder?, callback: ResultCallback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        // A new MainScope is created on each call, so the callback runs on the main thread and the
        // coroutine is tied to no lifecycle here.
        MainScope().launch {
            val list = retrieveOrgTemplates(folder)
            callback?.onSuccess(list)
        }
    }

    /**
     * Without a folder, the request has no parent filter. The continuation is resumed on every
     * response; an error leaves the last listing in place and resumes with it.
     */
    suspend fun retrieveOrgTemplates(folder: UserBinder? = null): List<UserBinder> =
        suspendCancellableCoroutine { cont ->
            val req = Request("LIST_WORKFLOW_TEMPLATES")
            // Each request gets a fresh random UUID as its request id.
            req.requestId = UUID.randomUUID().toString()
            // The session user is both the request's user and the owner recorded in every
            // UserBinder built from the response.
            val userId = AppSession.getInstance().userId
            req.userId = userId
            if (folder != null) {
                // Limits the listing to templates whose parent folder is this board.
                req.addParam("parent_folder_board_id", folder.boardId)
            }
            Log.d(TAG, "retrieveOrgTemplates, req={}", req)
            binderSdk.sendRequest(req, object : SdkClient.ErrorCallback {
                // Every response ends in a resume, whatever its status, so the suspended caller is
                // not left waiting on an error.
                override fun onResponse(response: Response, requestId: String?) {
                    if (Response.ResponseStatus.SUCCESS == response.status) {
                        // Cleared only on success; an error response keeps the previous entries.
                        folderTemplatesMap.clear()
                        val data = response.data
                        data?.run {
                            val templates = datasWithKey("workflow_templates")
                            templates.forEach {
                                val templateBinderId = it.getString("id")
                                // Duplicate ids are skipped, keeping the first occurrence: ids a,
                                // b, a give two entries a and b.
                                if (folderTemplatesMap[templateBinderId] == null) {
                                    val userBinder = UserBinder(userId, templateBinderId)
                                    folderTemplatesMap[templateBinderId] = userBinder
                                }
                            }
                        }
                    }
                    // toList copies the values, so a later clear of the map does not change a list
                    // already handed out.
                    cont.resume(folderTemplatesMap.values.toList(), null)
                }
            })
        }

    fun retrieveTemplates(callback: ResultCallback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        // The two listings run one after the other, user templates first.
        MainScope().launch {
            val userTemplates = retrieveUserTemplates()
            val orgTemplates = retrieveOrgTemplates()
            // Plain list concatenation keeps duplicates: 2 user templates and 3 org templates give
            // 5 entries even if ids repeat. This unfiltered org call also replaces any folder
            // listing in folderTemplatesMap.
            callback?.onSuccess(userTemplates + orgTemplates)
        }
    }

    suspend fun retrieveUserTemplates(): List<UserBinder> =
        suspendCancellableCoroutine { cont ->
            val req = Request("RETRIEVE_LIST")
            req.requestId = UUID.randomUUID().toString()
            // Here the organization's binder id serves as the request user and as the owner of
            // each resulting UserBinder.
            val binderId = AppSession.getInstance().organization.binderId
            req.userId = binderId
            // Asks for the organization's workflow_templates property list.
            req.addParam("property", "workflow_templates")
            Log.d(TAG, "retrieveUserTemplates, req={}", req)
            binderSdk.sendRequest(req, object : SdkClient.ErrorCallback {
                override fun onResponse(response: Response, requestId: String?) {
                    if (Response.ResponseStatus.SUCCESS == response.status) {
                        userTemplatesMap.clear()
                        val data = response.data
                        data?.run {
                            val templates = datasWithKey("workflow_templates")
                            templates.forEach {
                                val templateBinderId = it.getString("id")
                                if (userTemplatesMap[templateBinderId] == null) {
                                    val userBinder = UserBinder(binderId, templateBinderId)
                                    userTemplatesMap[templateBinderId] = userBinder
                                }
                            }
                        }
                    }
                    cont.resume(userTemplatesMap.values.toList(), null)
                }
            })
        }

    /** A flow conversation from a template (CreateFlowViewModel). */
    fun useTemplate(request: FlowCreateRequest, callback: ResultCallback<String>?) =
        useTemplate(request.toUseTemplateData(), callback)

    /**
     * Builds the request field by field and reports the new board id through the callback.
     */
    fun useTemplate(data: UseTemplateData, callback: ResultCallback<String>?) {
        Log.d(TAG, "useTemplate: data=$data")
        val req = Request("USE_WORKFLOW_TEMPLATE")
        req.requestId = UUID.randomUUID().toString()
        req.userId = AppSession.getInstance().organization.binderId
        // TextUtils.isEmpty is true for null or zero-length strings, so unset text fields are
        // omitted instead of sent empty.
        if (!TextUtils.isEmpty(data.templateBoardId)) {
            req.addParam("template_board_id", data.templateBoardId)
        }
        if (!TextUtils.isEmpty(data.name)) {
            req.addParam("name", data.name)
        }
        if (!TextUtils.isEmpty(data.viewToken)) {
            req.addParam("viewtoken", data.viewToken)
        }
        if (!TextUtils.isEmpty(data.description)) {
            req.addParam("description", data.description)
        }
        // Sent on every call, unlike the optional fields around it.
        req.addParam("save_as_temp_board", data.saveAsTemp)
        // A negative archiveAfter means omit the field; zero is still sent.
        if (data.archiveAfter >= 0) {
            req.addParam("archive_after", data.archiveAfter)
        }
        if (null != data.shadowFlows) {
            req.addParam("shadow_flows", data.shadowFlows)
        }
        // Each property becomes an object of group_sequence and value; a null or empty list leaves
        // the properties param out.
        val jsonArray = JSONArray()
        data.properties?.forEach {
            val json = JSONObject()
            json.put("group_sequence", it.groupSequence)
            json.put("value", it.value)
            jsonArray.put(json)
        }
        if (jsonArray.length() > 0) {
            req.addParam("properties", jsonArray)
        }
        // Built from the target id only so that its users can be checked against role assignees
        // further down.
        var targetBoard: Board? = null
        if (!TextUtils.isEmpty(data.targetBoardId)) {
            targetBoard = Board(data.targetBoardId)
            req.addParam("target_board_id", data.targetBoardId)
        }
        // Zero means no target workflow sequence.
        if (data.targetWorkflowSequence != 0L) {
            req.addParam("target_workflow_sequence", data.targetWorkflowSequence)
        }
        req.addParam("no_owner", data.noOwner)
        // The welcome message is trimmed before sending.
        req.addParam("welcome_msg", data.welcomeMsg.trim())
        req.addParam("copy_board_thumbnail", data.copyBoardThumbnail)
        req.addParam("copy_board_banner", data.copyBoardBanner)
        // Collects every variable in a fixed order: bare names with empty values, then typed or
        // string variables, then custom, workflow and extra ones.
        val jsonArray2 = JSONArray()
        // Each listed name gets an entry with an empty value, so a name supplied again later
        // appears twice in the array.
        data.variableNames.forEach {
            val json = JSONObject()
            json.put("variable_name", it)
            json.put("variable_value", "")
            jsonArray2.put(json)
        }
        // Typed variables take precedence; variableStrings is read only when variables is empty.
        if (data.variables.isNotEmpty()) {
            // Null when no target board was set, which makes every role user below count as not on
            // the board.
            val targetBoardUsers = targetBoard?.users
            data.variables.forEach { (key, variable) ->
                val json = JSONObject()
                json.put("variable_name", key)
                // Values that are neither User nor UserTeam still add an entry, but it carries
                // only the name.
                when (variable) {
                    is User -> {
                        // the role's assignee is its user id (as a role's string_value is everywhere)
                        json.put("variable_value", variable.userId)
                        // Matched by display name, not id, so two distinct users sharing a display
                        // name count as already on the board.
                        val boardUser =
                            targetBoardUsers?.firstOrNull { variable.displayName == it.displayName }
                        // True tells the server not to auto-invite this role user because the
                        // target board already has a matching user.
                        json.put("no_auto_invite_role_user", boardUser != null)
                    }

                    is UserTeam -> {
                        // A team is identified by its group id and flagged so the value is read as
                        // a team.
                        json.put("variable_value", variable.groupId)
                        json.put("variable_is_team", true)
                    }

                    else -> {}
                }
                jsonArray2.put(json)
            }
        } else {
            if (data.variableStrings.isNotEmpty()) {
                data.variableStrings.forEach { (key, value) ->
                    val json = JSONObject()
                    json.put("variable_name", key)
                    // String pairs are passed through unchanged, with no type field.
                    json.put("variable_value", value)
                    jsonArray2.put(json)
                }
            }
        }
        // append custom variables as workspace variables of string type
        data.customVariables.forEach { (key, value) ->
            val json = JSONObject()
            json.put("variable_name", key)
            // Custom values are always typed as strings and marked with the workspace-variable
            // type code.
            json.put("variable_type", "string")
            json.put(
                "var_type_custom",
                WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.code
            )
            json.put("variable_value", value)
            jsonArray2.put(json)
        }
        // append workflow variables
        data.workflowVariables?.run {
            // Null or empty workflowVariables add nothing; otherwise name, type and value are
            // copied as given.
            if (this.isNotEmpty()) {
                for (variable in data.workflowVariables) {
                    val json = JSONObject()
                    json.put("variable_name", variable.name)
                    json.put("variable_type", variable.type)
                    json.put("variable_value", variable.value)
                    jsonArray2.put(json)
                }
            }
        }
        // append extra variables
        data.extraVariables?.run {
            // Same handling as workflow variables, appended after them.
            if (this.isNotEmpty()) {
                for (variable in data.extraVariables) {
                    val json = JSONObject()
                    json.put("variable_name", variable.name)
                    json.put("variable_type", variable.type)
                    json.put("variable_value", variable.value)
                    jsonArray2.put(json)
                }
            }
        }

        // The variables param is omitted entirely when no source contributed an entry.
        if (jsonArray2.length() > 0) {
            req.addParam("variables", jsonArray2)
        }
        val inviteRequest = data.inviteRequest
        // Viewers and viewer teams are each added only when their list is non-null and non-empty.
        if (null != inviteRequest) {
            inviteRequest.userIds?.run {
                if (this.isNotEmpty()) {
                    req.addParam("viewers", inviteRequest.userIds)
                }
            }
            inviteRequest.teamIds?.run {
                if (this.isNotEmpty()) {
                    req.addParam("viewer_teams", inviteRequest.teamIds)
                }
            }
        }
        Log.d(TAG, "useTemplate: req=$req")
        binderSdk.sendRequest(req) { response: Response, _: String? ->
            when (response.status) {
                Response.ResponseStatus.SUCCESS -> {
                    Log.d(TAG, "useTemplate: success")
                    // A success without a usable board_id is reported as error 404 with a fixed
                    // message, a code chosen here rather than by the server.
                    val boardId = response.data.getString("board_id")
                    if (!TextUtils.isEmpty(boardId)) {
                        callback?.onSuccess(boardId)
                    } else {
                        callback?.onError(
                            404,
                            "empty board id"
                        )
                    }
                }

                Response.ResponseStatus.ERROR -> {
                    Log.e(
                        TAG,
                        "useTemplate: errorCode=" + response.errorCode + ", message=" + response.errorMessage
                    )
                    // The caller is told about the error before any cleanup, so it is not informed
                    // of the deletion that may follow.
                    callback?.onError(response.errorCode, response.errorMessage)
                    // A 413 error can still name a board in its error data; that board is deleted,
                    // and the outcome is only logged by DeleteBinderCallback.
                    if (response.errorCode == 413) {
                        val responseData = response.errorData
                        responseData?.run {
                            val boardId = getString("board_id")
                            Log.d(TAG, "useTemplate: boardId=$boardId")
                            if (!TextUtils.isEmpty(boardId)) {
                                // delete instance board
                                val board = Board()
                                board.boardId = boardId
                                // A Board with only its id set is enough for BinderController to
                                // delete it.
                                BinderController(board).delete(DeleteBinderCallback())
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }

    companion object {
        /**
         * The same tag string as in DeleteBinderCallback, so both classes' messages share one log
         * tag.
         */
        private const val TAG = "WorkflowLibraryInteractor"
    }
}
