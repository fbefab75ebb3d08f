package binder.members

import app.model2.WorkflowRole

/**
 * One role of the chat's workflow that nobody has been assigned to yet, as listed on the
 * members screen.
 */
class RoleItem(val role: WorkflowRole)
