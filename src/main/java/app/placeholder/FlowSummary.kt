package app.placeholder

import app.model2.User
import app.model2.WorkflowRole

/**
 * The header of a new flow conversation (CreateFlowViewModel.loadHeaderMembersData, shown by
 * FlowCoverFragment): the roles still unassigned, the assigned members, the extra participants
 * and, per assigned team id, the user ids of its members.
 */
class FlowSummary(
    val roles: List<WorkflowRole>,
    val members: List<User>,
    val extraMembers: List<User>,
    val groupMembers: Map<String, List<String>>
) {
    /** How many people the flow starts with: the members and extra participants, each team counted by its users. */
    val limit: Int
        get() = members.size + extraMembers.size + groupMembers.values.sumOf { it.size } - groupMembers.size
}
