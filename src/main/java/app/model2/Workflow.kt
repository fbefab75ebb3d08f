/*
 * Wraps a stored workflow object and reads its fields through BaseObject property getters keyed by
 * name, turning them into steps, milestones, roles and flow fields. Steps and milestones are built
 * from stored id lists and cached per id in two maps, so later reads on the same Workflow reuse
 * the same WorkflowStep or WorkflowMilestone for an id. Roles, deleted roles and variables are
 * parsed again from JSON array strings on every access. Sorted, visible and assignee views, the
 * preparation checks and the role maps all start from the steps or roles getters, so each read
 * reflects the current property values.
 */
package app.model2

import android.text.TextUtils
import app.interactor.FlowField
import app.util3.ListUtils
import org.json.JSONArray
import org.json.JSONObject

class Workflow : BaseObject {

    /**
     * One WorkflowStep per step id for this instance; entries are never removed, so ids that drop
     * out of "steps" stay in the map.
     */
    private val stepCache = mutableMapOf<String, WorkflowStep>()
    private val milestoneCache = mutableMapOf<String, WorkflowMilestone>()
    /**
     * Both lazies are computed on first access and then kept, so later changes to "creator" or
     * "template_board_id" are not seen through them.
     */
    private val creatorLazy by lazy { BoardUser(objectId, getProperty("creator")) }
    private val templateCheckLazy by lazy { TextUtils.isEmpty(getProperty("template_board_id")) }

    constructor() : super()

    /** The binder the workflow belongs to (its container id); requests on the workflow go there. */
    val binder: String get() = objectId

    constructor(objectId: String, itemId: String?) : super(objectId, itemId)


    /**
     * Order follows the stored id list, and an empty list gives a new empty ArrayList; each id is
     * wrapped with this workflow's objectId as its container.
     */
    val steps: List<WorkflowStep> get() {
        val steps = getListProperty("steps")
        if (ListUtils.isEmpty(steps)) return ArrayList()
        return steps.map { stepId -> stepCache.getOrPut(stepId) { WorkflowStep(this@Workflow.objectId, stepId) } }
    }

    val sortedSteps: List<WorkflowStep> get() {
        // Only steps whose type is 5 are kept; all others are dropped before sorting.
        val workflowSteps: MutableList<WorkflowStep> = steps.filter { it.type == 5 }.toMutableList()

        workflowSteps.sortWith(StepOrderComparator())

        return workflowSteps
    }

    /**
     * Sorts ascending by orderNumber; used by sortedSteps.
     */
    internal class StepOrderComparator : Comparator<WorkflowStep> {
        override fun compare(leftStep: WorkflowStep, rightStep: WorkflowStep): Int {
            val leftSort = leftStep.orderNumber
            val rightSort = rightStep.orderNumber

            return leftSort.compareTo(rightSort)
        }
    }

    val status: Int get() = getIntProperty("status")

    val stepsDisplay: List<WorkflowStep> get() = steps.filter { it.isVisible }

    /** The step being worked on: the active one, else the first step (null without steps). */
    fun getStep(): WorkflowStep? = steps.firstOrNull { it.isActive() } ?: steps.firstOrNull()

    val totalSteps: Int get() = getIntProperty("total_steps")
    val totalStepsForLimitCheck: Int get() = getIntProperty("total_steps_for_limit_check")
    val totalStepsAll: Int get() = getIntProperty("total_steps_all")

    /**
     * Parses "variables" as a JSON array text, and an empty value gives an empty list; a value
     * that is not array text makes JSONArray throw JSONException.
     */
    val variables: List<FlowField> get() {
        // org.json optString returns "" and optBoolean returns false for missing keys, so absent
        // fields become empty strings or false rather than null.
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
        return if (TextUtils.isEmpty(variables)) emptyList()
        else {
            val flowFields = ArrayList<FlowField>()
            val jsonArray = JSONArray(variables)
            for (i in 0 until jsonArray.length()) {
                jsonArray.optJSONObject(i)?.let { flowFields.add(it.toFlowField()) }
            }
            flowFields
        }
    }

    /** A step of the workflow waits for its preparer (preparation enabled). */
    fun needsPreparation(): Boolean = steps.any { it.isPreparationEnabled }

    /** The editor of the first step that needs preparation, or null. */
    fun getPreparer(): BoardUser? = steps.firstOrNull { it.isPreparationEnabled }?.editor

    /** Its steps are assigned to roles (it has roles) that users claim. */
    fun isAssignToRole(): Boolean = roles.isNotEmpty()

    val welcomeMessage: String get() = getProperty("welcome_msg")
    fun getIsProcessInParallel() = getBooleanProperty("process_in_parallel")
    fun isProcessInParallel() = getIsProcessInParallel()

    /** The steps shown to the user (the visible ones), in stored order. */
    val filteredSteps: List<WorkflowStep> get() = stepsDisplay
    fun getIsTemplate() = getBooleanProperty("is_template")
    val isTemplate: Boolean get() = getIsTemplate()
    val createdTime get() = getLongProperty("created_time")

    @Suppress("MemberVisibilityCanBePrivate")
    val lastModifiedTime get() = getLongProperty("last_modified_time")

    val lastUsedTime get() = getLongProperty("last_used_timestamp")

    /**
     * Participants of all steps go into an insertion-ordered set, so a user on several steps
     * appears once, in first-seen order. includeEditor is passed through as the second
     * getParticipants argument, while the first is always false.
     */
    fun getAssignees(includeEditor: Boolean): List<BoardUser> {
        val participants = mutableSetOf<BoardUser>()

        steps.forEach { workflowStep ->
            participants.addAll(workflowStep.getParticipants(false, includeEditor))
        }

        return participants.toList()
    }

    /**
     * Parsed the same way as roles, except that custom_data is not read, so every deleted role
     * keeps isViewerRole false.
     */
    val deletedRoles: List<WorkflowRole> get() {
        fun JSONObject.toWorkflowRole() : WorkflowRole {
            val name = optString("name")
            val label = optString("label")
            val stringValue = optString("string_value")
            val workflowRole = WorkflowRole(name, label, stringValue)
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

    val description: String get() = getProperty("description")

    /**
     * Ids are cached like steps and then sorted by orderNumber; a milestone without "order_number"
     * reads Float.MAX_VALUE and sorts last, and ties keep stored order because sortedWith is
     * stable.
     */
    val milestones: List<WorkflowMilestone> get() {
        val milestones = getListProperty("milestones")
        if (ListUtils.isEmpty(milestones)) return ArrayList()
        return milestones.map { milestoneId -> milestoneCache.getOrPut(milestoneId) { WorkflowMilestone(objectId, milestoneId) } }
                .sortedWith(MilestoneOrderComparator())
    }

    val name: String get() = getProperty("name")
    val processedSteps: Int get() = getIntProperty("processed_steps")

    /** No step of it has been processed yet: it is at its first step. */
    fun isFirst(): Boolean = processedSteps == 0

    val roles: List<WorkflowRole> get() {
        fun JSONObject.toWorkflowRole() : WorkflowRole {
            val customData = optString("custom_data")
            // custom_data is parsed as its own JSON object. An empty value means not a viewer
            // role, but a non-empty value that is not object text throws JSONException.
            val isViewerRole = if (TextUtils.isEmpty(customData)) false else JSONObject(customData).optBoolean("is_viewer_role", false)

            val name = optString("name")
            val label = optString("label")
            val stringValue = optString("string_value")
            val workflowRole = WorkflowRole(name, label, stringValue, isViewerRole)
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

    /**
     * toMap keeps the last entry for a repeated name. For example, roles named "a" with labels X
     * then Y map "a" to Y.
     */
    val roleLabelsByName: Map<String, String> get() {
        return roles.map { flowRole -> flowRole.roleName to flowRole.roleLabel }.toMap()
    }

    val roleStringValuesByName: Map<String, String?> get() {
        return roles.map { flowRole -> flowRole.roleName to flowRole.roleStringValue }.toMap()
    }

    /**
     * Ascending by orderNumber; used by the milestones getter.
     */
    internal class MilestoneOrderComparator : Comparator<WorkflowMilestone> {
        override fun compare(left: WorkflowMilestone, right: WorkflowMilestone): Int {
            val leftSort = left.orderNumber
            val rightSort = right.orderNumber

            return leftSort.compareTo(rightSort)
        }
    }

    val sequence: Long get() = getLongProperty("sequence")
}
