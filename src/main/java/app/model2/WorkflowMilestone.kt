package app.model2

class WorkflowMilestone : BaseObject {

    /**
     * Built once on first access from this milestone's "workflow" property; later changes to that
     * property are not picked up.
     */
    val workflow by lazy { Workflow(objectId, workflowProperty) }
    var steps: List<WorkflowStep>? = null
    var isExpanded = true

    constructor() : super()
    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    private val workflowProperty: String get() = getProperty("workflow")

    fun getCreatedTime() = getLongProperty("created_time")

    fun getDependencies() = getListProperty("dependencies")?.map { WorkflowMilestone(objectId, it) }
    fun getDescription(): String = getProperty("description")
    fun getHasDependency() = getBooleanProperty("has_dependency")
    fun getName(): String = getProperty("name")
    /**
     * Float.MAX_VALUE is the fallback, so milestones without an order number sort after ordered
     * ones in Workflow.getMilestones.
     */
    fun getOrderNumber() = getFloatProperty("order_number", Float.MAX_VALUE)
    fun getReverseWorkflowOrder() = getBooleanProperty("reverse_workflow_order")
    fun getStatus() = getIntProperty("status")
    /**
     * Returns 0 until steps is assigned.
     */
    fun getStepCount(): Int = steps?.size ?: 0

    fun getActiveStepCount(): Int {
        // Steps whose type is 4 are not counted.
        return steps?.filter { it.type != 4 }?.size ?: 0
    }

    fun getFinishedStepCount(): Int {
        // Counts steps with status 20 or 30.
        return steps?.filter { it.status == 20 || it.status == 30 }?.size ?: 0
    }

    override fun toString() = "WorkflowMilestone(" +
            "id=$id" +
            ", objectId=$objectId" +
            ", status=${getStatus()}" +
            ", name='${getName()}'" +
            ", description='${getDescription()}'" +
            ", orderNumber=${getOrderNumber()}" +
            ", isExpanded=$isExpanded" +
            ", createdTime=${getCreatedTime()}" +
            ")"

    companion object Factory {
        /**
         * The step's id becomes the milestone's item id.
         */
        fun fromStep(step: WorkflowStep) = WorkflowMilestone(step.objectId, step.id)
    }
}
