/*
 * Finishes an inviteUser call. On success it assigns each listed role to the user ID the call
 * returned, then sets inviteStatus to 200 and back to 0. On failure it picks 311 or 310 for one
 * specific code, depending on whether the call came from an invite, and 300 for any other code,
 * then resets to 0.
 */
package binder.members

import app.interactor.Callback
import app.interactor.WorkflowInteractor
import app.model2.WorkflowRole

internal class RoleAssignCallback(private val assignedRoles: List<WorkflowRole>, private val viewModel: BinderShareViewModel, private val isFromInvite: Boolean) :
    Callback<String> {
    override fun onCompleted(userId: String) {
        if (!assignedRoles.isEmpty()) {
            val roleInteractor: WorkflowInteractor = viewModel.roleInteractor
            val roleWithUser: MutableMap<String, String> = LinkedHashMap<String, String>()
            for (role in assignedRoles) {
                val tokens: Pair<String, String> = Pair<String, String>(role.roleName, userId)
                roleWithUser.put(tokens.first, tokens.second)
            }
            // The team map is empty and no callback is passed, so inviteStatus is set below
            // without waiting for this assignment.
            roleInteractor.updateRoleAssignees(roleWithUser, LinkedHashMap<String, String>(), null)
        }
        // Reset invite status
        viewModel.getInviteStatus().setValue(200)
        viewModel.getInviteStatus().setValue(0)
    }

    override fun onError(errorCode: Int, message: String?) {
        if (errorCode == 2407241) {
            if (isFromInvite) {
                viewModel.getInviteStatus().setValue(311)
            } else {
                viewModel.getInviteStatus().setValue(310)
            }
        } else {
            viewModel.getInviteStatus().setValue(300)
        }
        viewModel.getInviteStatus().setValue(0)
    }
}
