package app.placeholder

import app.model2.BoardUser
import app.model2.WorkflowRole

/**
 * A project's members as its member list shows them (ProjectViewModel.groupMembers): the roles
 * still without an assignee, the members the workflow assigns, the others, and each team's user ids.
 */
data class GroupedMembers(
    val unassignedRoles: List<WorkflowRole>,
    val workflowMembers: List<BoardUser>,
    val otherMembers: List<BoardUser>,
    val teamUserIds: Map<String, MutableList<String>>,
)
