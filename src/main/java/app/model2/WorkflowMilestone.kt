/*
 * Wraps a stored milestone and reads its fields through property getters, while its steps list is
 * not read from properties and must be assigned by a caller. Until steps is set, all three step
 * counts return 0. workflow is built once on first access from the "workflow" property.
 * dependencies wraps each stored id in a new WorkflowMilestone with no caching, and isExpanded is
 * a local flag that defaults to true and is never stored.
 */
package app.model2

class WorkflowMilestone : BaseObject {

    val workflow by lazy { Workflow(objectId, workflowProperty) }
    var steps: List<WorkflowStep>? = null
    var isExpanded = true

    constructor() : super()
    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    private val workflowProperty: String get() = getProperty("workflow")

    val createdTime get() = getLongProperty("created_time")

    val dependencies get() = getListProperty("dependencies")?.map { WorkflowMilestone(objectId, it) }
    val description: String get() = getProperty("description")
    fun getHasDependency() = getBooleanProperty("has_dependency")
    val name: String get() = getProperty("name")
    /** The milestone's title is its name. */
    val title: String get() = name
    /**
     * A missing order_number reads as Float.MAX_VALUE, so unordered milestones sort after ordered
     * ones.
     */
    val orderNumber get() = getFloatProperty("order_number", Float.MAX_VALUE)
    val reverseWorkflowOrder get() = getBooleanProperty("reverse_workflow_order")
    val status get() = getIntProperty("status")
    val stepCount: Int get() = steps?.size ?: 0

    val activeStepCount: Int get() {
        // Counts the steps whose type is not 4.
        return steps?.filter { it.type != 4 }?.size ?: 0
    }

    val finishedStepCount: Int get() {
        // Counts steps with status 30.
        return steps?.filter { it.status == 30 }?.size ?: 0
    }

    override fun toString() = "WorkflowMilestone(" +
            "id=$id" +
            ", objectId=$objectId" +
            ", status=${status}" +
            ", name='${name}'" +
            ", description='${description}'" +
            ", orderNumber=${orderNumber}" +
            ", isExpanded=$isExpanded" +
            ", createdTime=${createdTime}" +
            ")"

    companion object Factory {
        /**
         * Reuses the step's container and item id, so the milestone reads the same stored object's
         * properties.
         */
        fun fromStep(step: WorkflowStep) = WorkflowMilestone(step.objectId, step.id)
    }
}
