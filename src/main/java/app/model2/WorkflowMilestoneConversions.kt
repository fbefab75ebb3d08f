package app.model2

/**
 * Convenience extension function to convert a milestone to a step.
 */
fun WorkflowMilestone.toStep() = object : WorkflowStep(objectId, id) {
    override val orderNumber get() = this@toStep.orderNumber

    // Always notifiable; order number and created time come from the milestone.
    override val isNotifiable get() = true

    override val createdTime get() = this@toStep.createdTime

    override fun isMilestone() = true
}
