package app.model2

import android.text.TextUtils
import app.util3.ListUtils

open class WorkflowStep(
    objectId: String?,
    itemId: String?,
) : BaseObject(objectId, itemId) {

    val name: String
        get() = super.getProperty("name")
    val description: String
        get() = super.getProperty("description")
    val type: Int
        get() = super.getInt("type")
    /** The same as type. */
    val stepType: Int
        get() = type

    fun setStepId(stepId: String?) = setId(stepId)
    /** The board the step's workflow is in. */
    val binder: Board
        get() = Board(objectId)
    val workflow: String
        get() = super.getProperty("workflow")

    val transactionSubType: String
        get() = super.getProperty("transaction_sub_type")

    val customData: String
        get() = super.getProperty("custom_data")

    val memberCount: Int
        get() = super.getInt("member_count")

    /** How many of the step's members have still to act on it (a decision's badge). */
    val pendingCount: Int
        get() = super.getInt("pending_count")

    val tempBinderViewToken: String
        get() = super.getProperty("temp_binder_view_token")

    /**
     * Step status.
     */
    val status: Int
        get() = super.getInt("status")

    /**
     * Sequence
     */
    val sequence: Long
        get() = super.getLong("sequence")

    val isAbMainBranch: Boolean
        get() = super.getBoolean("is_ab_main_branch")

    val isParentAbStepCompleted: Boolean
        get() = super.getBoolean("is_parent_ab_step_completed")

    val isUndeletableAbMainBranch: Boolean
        get() = super.getBoolean("is_undeletable_ab_main_branch")

    open val selectedDecisionBranchStepsCount: Int
        get() = super.getInt("selected_decision_branch_steps_count")

    /**
     * Shadow flow config
     */
    val evreZaConfig: String
        get() = super.getProperty("shadow_flow_config")

    /**
     * Is hold
     */
    val isHolding: Boolean
        get() = super.getBoolean("is_holding")

    /**
     * Is deleted
     */
    open val isDeleted: Boolean
        get() = super.getBoolean("is_deleted")

    /**
     * Base object of this step, built from the "base_object" id according to the step type
     */
    val baseObject: BaseObject?
        get() {
            // Each access builds a new object, so callers that read it several times get separate
            // instances.
            val id = super.getProperty("base_object")
            if (TextUtils.isEmpty(id)) return null
            // Types not listed here return null, which makes the title and description empty, the
            // editor null and preparation false.
            val result: BaseObject = when (type) {
                4, 20, 30, 31, 40, 41, 70, 72, 73, 74, 75, 76 -> Transaction()
                50 -> Binder2()
                60 -> TodoItem()
                else -> return null
            }
            // The item id comes from base_object, while the object id is the step's own, so the
            // base object is addressed under the step's objectId.
            result.setItemId(id)
            result.setObjectId(objectId)
            return result
        }

    val baseObjectDescription: String
        get() {
            if (baseObject == null) return ""
            // Types 4 and 72 to 76 also build a Transaction but reach the else branch, which still
            // returns its subtitle.
            return when (type) {
                20, 30, 31, 40, 41, 70 -> (baseObject as Transaction).subtitle
                50 -> (baseObject as Binder2).description
                60 -> (baseObject as TodoItem).note
                else -> if (baseObject is Transaction) (baseObject as Transaction).subtitle else ""
            }
        }

    val baseObjectTitle: String
        get() {
            if (baseObject == null) return ""
            return when (type) {
                // Here 72 and 73 are listed, but 4 and 74 to 76 still reach the else branch, so
                // every Transaction type ends with its title.
                20, 30, 31, 40, 41, 70, 72, 73 -> (baseObject as Transaction).title
                50 -> (baseObject as Binder2).name
                60 -> (baseObject as TodoItem).name
                else -> if (baseObject is Transaction) (baseObject as Transaction).title else ""
            }
        }

    val outgoings: List<WorkflowOutgoing>
        get() {
            // Each id becomes a WorkflowOutgoing under this step's objectId, in list order; no ids
            // give a new empty list.
            val ids = super.getStringList("outgoings")
            if (ListUtils.isEmpty(ids)) return ArrayList()
            val result = ArrayList<WorkflowOutgoing>(ids.size)
            for (id in ids) {
                result.add(WorkflowOutgoing(objectId, id))
            }
            return result
        }

    val clientUuid: String
        get() = super.getProperty("client_uuid")

    val tmpBoardId: String
        get() = super.getProperty("tmp_board_id")

    val tmpBoardViewToken: String
        get() = super.getProperty("tmp_board_view_token")

    /**
     * Float.MAX_VALUE is passed as the default, so in an ascending sort a step given that default
     * goes after the numbered ones.
     */
    open val orderNumber: Float
        get() = super.getFloat("order_number", Float.MAX_VALUE)

    open val createdTime: Long
        get() = super.getLong("created_time")

    val editor: BoardUser?
        get() {
            // For an editable base object, the step's own editor property wins and is read the
            // same way as an assignee id; otherwise the Transaction's or Binder2's editor is used,
            // and any other type gives null.
            if (baseObject?.isEditable == true) {
                val e = super.getProperty("editor")
                if (TextUtils.isEmpty(e)) return null
                return if (e.startsWith("\${") && e.endsWith("}"))
                    BoardUser(objectId, e).apply { nameOverride = e }
                else BoardUser(objectId, e)
            }
            return when (val b = baseObject) {
                is Transaction -> b.editor
                is Binder2 -> b.editor
                else -> null
            }
        }

    val workflowId: String
        get() = workflow

    /** The workflow this step belongs to, as the root of its steps. */
    val rootStep: Root
        get() = Root(Workflow(objectId, workflow))

    class Root(val workflow: Workflow)

    val integrationName: String
        get() = super.getProperty("integration_name")

    val awaitIntegrations: String
        get() = super.getProperty("await_integrations")

    val assignees: List<BoardUser>
        get() {
            // A missing or empty list gives an empty list; otherwise there is one BoardUser per
            // id, in order, under the step's objectId.
            val ids = super.getStringList("assignees")
            if (ListUtils.isEmpty(ids)) return emptyList()
            val result = mutableListOf<BoardUser>()
            for (id in ids) {
                // A placeholder id like "${...}" is also used as the display name
                if (id.startsWith("\${") && id.endsWith("}")) {
                    result.add(BoardUser(objectId, id).apply { nameOverride = id })
                } else {
                    result.add(BoardUser(objectId, id))
                }
            }
            return result
        }

    val visibleAssignees: List<BoardUser>
        get() = assignees.filter {
            !it.isHidden
        }

    /**
     * Get participants of this step:
     *  If includeEditor is set and preparation is enabled, include the editor;
     *  Hidden users are left out unless includeRoles is set.
     */
    fun getParticipants(
        includeRoles: Boolean,
        includeEditor: Boolean
    ): List<BoardUser> {
        // The editor, when added, comes first, followed by the assignees; no step removes an
        // editor who is also an assignee. Example: includeEditor true with preparation on,
        // includeRoles false, a hidden editor, and assignees A (visible) and B (hidden) give [A].
        val result = mutableListOf<BoardUser>()

        // Editor
        if (includeEditor && this.isPreparationEnabled) {
            editor?.takeIf { includeRoles || !it.isHidden }
                ?.let { result.add(it) }
        }

        // Assignees
        val participants = (if (includeRoles) assignees else visibleAssignees)
        result.addAll(participants)

        // Returns a read-only copy rather than the mutable builder.
        return result.toList()
    }

    open val isNotifiable: Boolean
        get() = false

    /**
     * Is preparation enabled.
     * An editable base object uses the flag of this step.
     */
    val isPreparationEnabled: Boolean
        get() {
            // An editable base object returns the step's flag before the type-specific branch is
            // reached; with no base object, the when falls through to false.
            if (baseObject?.isEditable == true) return super.getBoolean("enable_preparation")
            return when (val from = baseObject) {
                is Transaction -> from.isPreparationEnabled
                is Binder2 -> from.isPreparationEnabled
                else -> false
            }
        }

    /**
     * Is parallel with previous step
     */
    val isParallelWithPrevStep: Boolean
        get() = super.getBoolean("is_parallel_with_prev_step")

    /**
     * Is visible
     */
    val isVisible: Boolean
        get() = super.getBoolean("is_visible")

    /** A milestone shown among the steps (WorkflowMilestone.toStep). */
    open fun isMilestone(): Boolean = false

    /** In progress (status 20), like Transaction.isActive. */
    fun isActive(): Boolean = status == 20

    val isCancelled: Boolean
        get() = status == 60

    /**
     * No-argument form with empty object and item ids.
     */
    constructor() : this("", "")
}
