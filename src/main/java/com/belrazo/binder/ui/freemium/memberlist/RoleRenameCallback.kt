package com.belrazo.binder.ui.freemium.memberlist

import app.model2.WorkflowRole

/** The label typed in the rename dialog of a role becomes the role's new label. */
internal class RoleRenameCallback(private val fragment: MemberListFragment, private val role: WorkflowRole) : (String) -> Unit {
    override fun invoke(name: String) {
        fragment.viewModel.renameRole(role, name)
    }
}
