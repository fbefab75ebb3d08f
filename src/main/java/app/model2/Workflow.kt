package app.model2

import android.text.TextUtils
import app.interactor.FlowField
import app.util3.ListUtils
import org.json.JSONArray
import org.json.JSONObject

class Workflow : BaseObject {

    /**
     * One instance per id is kept, so repeated calls return the same objects. Entries are never
     * removed.
     */
    private val stepCache = mutableMapOf<String, WorkflowStep>()
    private val milestoneCache = mutableMapOf<String, WorkflowMilestone>()
    private val creatorLazy by lazy { BoardUser(objectId, getProperty("creator")) }
    private val templateCheckLazy by lazy { TextUtils.isEmpty(getProperty("template_board_id")) }

    constructor() : super()

    constructor(objectId: String, itemId: String) : super(objectId, itemId)


    fun getSteps(): List<WorkflowStep> {
        val steps = getListProperty("steps")
        if (ListUtils.isEmpty(steps)) return ArrayList()
        return steps.map { stepId -> stepCache.getOrPut(stepId) { WorkflowStep(this@Workflow.objectId, stepId) } }
    }

    fun getSortedSteps(): List<WorkflowStep> {
        // Only steps with type 5 are kept, sorted into a new list.
        val workflowSteps: MutableList<WorkflowStep> = getSteps().filter { it.type == 5 }.toMutableList()

        workflowSteps.sortWith(StepOrderComparator())

        return workflowSteps
    }

    internal class StepOrderComparator : Comparator<WorkflowStep> {
        override fun compare(leftStep: WorkflowStep, rightStep: WorkflowStep): Int {
            val leftSort = leftStep.orderNumber
            val rightSort = rightStep.orderNumber

            // Ascending orderNumber. sortWith is stable, so equal numbers keep their list order.
            return leftSort.compareTo(rightSort)
        }
    }

    fun getStatus(): Int = getIntProperty("status")

    fun getStepsDisplay(): List<WorkflowStep> = getSteps().filter { it.isVisible }

    fun getTotalSteps(): Int = getIntProperty("total_steps")
    fun getTotalStepsForLimitCheck(): Int = getIntProperty("total_steps_for_limit_check")
    fun getTotalStepsAll(): Int = getIntProperty("total_steps_all")

    fun getVariables(): List<FlowField> {
        fun JSONObject.toFlowField() : FlowField {
            val name = optString("name")
            val label = optString("label")
            val fieldType = optString("type")
            val sourceName = optString("source_name")
            val stringValue = optString("string_value")
            val isResolved = optBoolean("resolved")
            val customData = optString("custom_data")
            val referTo = optString("refer_to")

            return FlowField(name, label, fieldType, sourceName, stringValue, isResolved, customData, referTo)
        }

        val variables = getProperty("variables")
        // Null or empty text gives an empty list. Malformed JSON makes the JSONArray constructor
        // throw JSONException.
        return if (TextUtils.isEmpty(variables)) emptyList()
        else {
            val flowFields = ArrayList<FlowField>()
            val jsonArray = JSONArray(variables)
            for (i in 0 until jsonArray.length()) {
                flowFields.add(jsonArray.optJSONObject(i).toFlowField())
            }
            flowFields
        }
    }

    fun getWelcomeMessage(): String = getProperty("welcome_msg")
    fun getIsProcessInParallel() = getBooleanProperty("process_in_parallel")
    fun isProcessInParallel() = getIsProcessInParallel()

    /** The steps shown to the user (the visible ones), in stored order. */
    fun getFilteredSteps(): List<WorkflowStep> = getStepsDisplay()
    fun getIsTemplate() = getBooleanProperty("is_template")
    fun getCreatedTime() = getLongProperty("created_time")

    @Suppress("MemberVisibilityCanBePrivate")
    fun getLastModifiedTime() = getLongProperty("last_modified_time")

    fun getLastUsedTime() = getLongProperty("last_used_timestamp")

    fun getAssignees(includeEditor: Boolean): List<BoardUser> {
        // A LinkedHashSet drops duplicates by BoardUser equality and keeps first-seen order.
        val participants = mutableSetOf<BoardUser>()

        getSteps().forEach { workflowStep ->
            participants.addAll(workflowStep.getParticipants(false, includeEditor))
        }

        return participants.toList()
    }

    fun getDeletedRoles(): List<WorkflowRole> {
        fun JSONObject.toWorkflowRole() : WorkflowRole {
            val name = optString("name")
            val label = optString("label")
            val stringValue = optString("string_value")
            // Deleted roles are never marked as viewer roles.
            val workflowRole = WorkflowRole(name, label, stringValue)
            // optString returns "" for a missing key, so absent default ids become empty strings,
            // not null.
            workflowRole.defaultUserId = optString("default_user_id")
            workflowRole.defaultTeamId = optString("default_team_id")

            return workflowRole
        }

        val deletedRolesPropertyValue = getProperty("deleted_roles")

        return if (deletedRolesPropertyValue.isNullOrEmpty()) emptyList()
        else {
            val jsonArray = JSONArray(deletedRolesPropertyValue)
            val deletedRoles = ArrayList<WorkflowRole>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped
                jsonArray.optJSONObject(i)?.let { deletedRoles.add(it.toWorkflowRole()) }
            }
            deletedRoles
        }
    }

    fun getDescription(): String = getProperty("description")

    fun getMilestones(): List<WorkflowMilestone> {
        val milestones = getListProperty("milestones")
        if (ListUtils.isEmpty(milestones)) return ArrayList()
        // Re-sorted on every call. Milestones without an order number come last.
        return milestones.map { milestoneId -> milestoneCache.getOrPut(milestoneId) { WorkflowMilestone(objectId, milestoneId) } }
                .sortedWith(MilestoneOrderComparator())
    }

    fun getName(): String = getProperty("name")
    fun getProcessedSteps(): Int = getIntProperty("processed_steps")

    fun getRoles(): List<WorkflowRole> {
        fun JSONObject.toWorkflowRole() : WorkflowRole {
            val customData = optString("custom_data")
            // custom_data holds nested JSON text; malformed text throws JSONException.
            val isViewerRole = if (TextUtils.isEmpty(customData)) false else JSONObject(customData).optBoolean("is_viewer_role", false)

            val name = optString("name")
            val label = optString("label")
            val stringValue = optString("string_value")
            val workflowRole = WorkflowRole(name, label, stringValue, isViewerRole)
            // Missing ids become "" through optString.
            workflowRole.defaultUserId = optString("default_user_id")
            workflowRole.defaultTeamId = optString("default_team_id")

            return workflowRole
        }

        val rolesPropertyValue = getProperty("roles")

        return if (rolesPropertyValue.isNullOrEmpty()) emptyList()
        else {
            val jsonArray = JSONArray(rolesPropertyValue)
            val roles = ArrayList<WorkflowRole>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped
                jsonArray.optJSONObject(i)?.let { roles.add(it.toWorkflowRole()) }
            }
            roles
        }
    }

    fun getRoleLabelsByName(): Map<String, String> {
        // If role names repeat, the last role wins.
        return getRoles().map { flowRole -> flowRole.roleName to flowRole.roleLabel }.toMap()
    }

    fun getRoleStringValuesByName(): Map<String, String?> {
        // string_value is read with optString, so missing values appear as "" rather than null.
        return getRoles().map { flowRole -> flowRole.roleName to flowRole.roleStringValue }.toMap()
    }

    internal class MilestoneOrderComparator : Comparator<WorkflowMilestone> {
        override fun compare(left: WorkflowMilestone, right: WorkflowMilestone): Int {
            val leftSort = left.getOrderNumber()
            val rightSort = right.getOrderNumber()

            return leftSort.compareTo(rightSort)
        }
    }

    fun getSequence(): Long = getLongProperty("sequence")
}
