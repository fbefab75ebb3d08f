/*
 * Runs after assignRoles has updated the role assignees. For each role it asks reassignMember to
 * swap the placeholder member named after the role for the mapped user or team. Status goes to 200
 * and back to 0 right after these requests are sent, while their own results are only logged.
 * Update errors map through mapError.
 */
package binder.members

import app.interactor.Callback

internal class RoleSyncCallback(
    private val roleName2UserIds: Map<String, String>,
    private val roleName2TeamIds: Map<String, String>,
    private val viewModel: BinderShareViewModel
) : Callback<Void> {
    override fun onCompleted(v: Void?) {
        // Assign user
        for (role in roleName2UserIds.keys) {
            // Builds the placeholder name; for example, role Signer gives ${Signer}.
            val name = "\${" + role + "}"
            viewModel.binderInteractor.reassignMember(name, roleName2UserIds.get(role), null, null, RoleReassignCallback(role))
        }

        // Assign team
        for (role in roleName2TeamIds.keys) {
            val name = "\${" + role + "}"
            viewModel.binderInteractor.reassignMember(name, null, null, roleName2TeamIds.get(role), RoleReassignCallback(role))
        }

        // Reset role status
        viewModel.getAssignStatus().setValue(200)
        viewModel.getAssignStatus().setValue(0)
    }

    override fun onError(errorCode: Int, message: String?) {
        viewModel.getAssignStatus().setValue(BinderShareViewModel.mapError(errorCode))
        viewModel.getAssignStatus().setValue(0)
    }
}
