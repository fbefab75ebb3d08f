package binder.members

import app.model2.WorkflowRole

/** Taps on the roles section of the workspace members screen (RolesSectionAdapter). */
interface MeetRequestCallback {
    fun onRoleRenameRequested(role: WorkflowRole)

    fun onRoleDeleteRequested(roleItem: RoleItem)

    fun onAddRoleRequested()
}
