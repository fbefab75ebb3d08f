package app.model2

/**
 * Convenience extension function to convert a milestone to a step.
 */
fun WorkflowMilestone.toStep() = object : WorkflowStep(objectId, id) {
    override fun getOrderNumber() = this@toStep.getOrderNumber()

    // Always notifiable; order number and created time come from the milestone.
    override fun isNotifiable() = true

    override fun getCreatedTime() = this@toStep.getCreatedTime()
}
