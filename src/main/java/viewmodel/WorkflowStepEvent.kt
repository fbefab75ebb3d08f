package viewmodel

/** What happened to the step a WorkflowStepDetailsViewModel shows. */
enum class WorkflowStepEvent {
    LOADED,
    UPDATED,
    DELETED
}
