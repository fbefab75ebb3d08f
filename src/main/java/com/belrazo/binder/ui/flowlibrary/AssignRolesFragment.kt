/*
 * Lists the workflow roles of the view model's board in a RecyclerView. Each row shows the role's
 * label and the contact held for it in the activity-scoped CreateFlowViewModel's assignedRoles
 * map, keyed by role name. Tapping a row launches SelectUserActivity with the role name in the
 * intent, and the result is written back into the map under that name. On first entry with an
 * empty map, default assignees are searched, and the results fill only roles still unassigned.
 * Every change goes through RolesAdapter.refresh, which redraws the rows and enables Next only
 * when every required role has a contact.
 */
package com.belrazo.binder.ui.flowlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.WorkflowRole
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import base.BaseFragment
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import contact.ContactInfo
import flow.ui.CreateFlowViewModel
import resource.Resource

/**
 * First page of a new flow conversation (CreateFlowConversationActivity): the template's roles,
 * each given a contact picked with SelectUserActivity (roles with a default user or team start
 * with it). Next goes on to the steps' own roles (AssignSfRolesFragment) when the template has
 * such steps, else to AddDetailsFragment.
 */
class AssignRolesFragment : BaseFragment() {
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var nextButton: Button
    private val adapter = RolesAdapter()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is started. The result must carry back both a contact and role_name; if either is
     * missing, the pick is dropped.
     */
    private val selectUserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val contactInfo = result.data?.getParcelableExtra<ContactInfo<*>>("arg_contact_info")
            val roleName = result.data?.getStringExtra("role_name")
            if (contactInfo != null && roleName != null) {
                // A pick replaces any earlier contact for that role, a default one included.
                viewModel.assignedRoles[roleName] = contactInfo
                adapter.refresh()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_assign_roles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        // The activity's toolbar is the page's toolbar.
        view.findViewById<View>(ViewIds2.toolbar).visibility = View.GONE
        view.findViewById<View>(ViewIds2.cpi_progress).visibility = View.GONE
        val recyclerView = view.findViewById<RecyclerView>(ViewIds2.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        nextButton = view.findViewById(ViewIds2.btn_action)
        nextButton.setText(StringRes.Next)
        nextButton.setOnClickListener { goToNext() }
        // With no board or workflow the list is empty, so there are no rows and Next is enabled,
        // since no required role is missing.
        adapter.roles = viewModel.board?.workflow?.roles.orEmpty()
        adapter.refresh()
        viewModel.searchResultsLiveData.observe(viewLifecycleOwner) { resource ->
            if (resource.status == Resource.ResourceStatus.COMPLETED) {
                // Only COMPLETED results are applied. A default never replaces a role that already
                // has a contact, so picks made before the search ends are kept.
                resource.data?.forEach { (roleName, contactInfo) ->
                    if (!viewModel.assignedRoles.containsKey(roleName)) {
                        viewModel.assignedRoles[roleName] = contactInfo
                    }
                }
                adapter.refresh()
            }
        }
        // Skipped on re-creation, and when coming back from a later page with roles already set,
        // so defaults are not searched again once any role has a contact.
        if (savedInstanceState == null && viewModel.assignedRoles.isEmpty()) {
            viewModel.searchDefaultAssignees2()
        }
    }

    private fun selectUser(role: WorkflowRole) {
        val intent = SelectUserActivity.newIntent(requireContext(), 31, 15)
        // role_name goes out in the launch intent and is read back from the result; that is how
        // the launcher knows which role the pick is for.
        intent.putExtra("role_name", role.roleName)
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)
        selectUserLauncher.launch(intent)
    }

    /** Every required role must have a contact. */
    private fun canGoNext(): Boolean =
        adapter.roles.none { viewModel.isRoleRequired(it.roleName) && !viewModel.assignedRoles.containsKey(it.roleName) }

    private fun goToNext() {
        // The next page is chosen by whether any board member has a non-empty evreZaConfig. The
        // transaction goes on the back stack without a name, so back returns to this page.
        val next = if (viewModel.boardMembers.any { it.evreZaConfig.isNotEmpty() }) {
            AssignSfRolesFragment.newInstance()
        } else {
            AddDetailsFragment.newInstance()
        }
        parentFragmentManager.beginTransaction()
            .replace(ViewIds2.fragmentContainer, next)
            .addToBackStack(null)
            .commit()
    }

    private inner class RolesAdapter : RecyclerView.Adapter<RolesAdapter.RoleViewHolder>() {
        var roles: List<WorkflowRole> = emptyList()

        inner class RoleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.item_role_assignment, parent, false)
        ) {
            val roleNameView: TextView = itemView.findViewById(ViewIds2.tv_role_name)
            val selectArea: View = itemView.findViewById(ViewIds2.cl_select)
            val userNameView: TextView = itemView.findViewById(ViewIds2.tv_user_name)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun refresh() {
            notifyDataSetChanged()
            // refresh may run before nextButton is set, so it checks first to avoid reading an
            // uninitialized lateinit.
            if (this@AssignRolesFragment::nextButton.isInitialized) {
                nextButton.isEnabled = canGoNext()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RoleViewHolder(parent)

        override fun getItemCount(): Int = roles.size

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val role = roles[position]
            holder.roleNameView.text = role.labelText
            val assignee = viewModel.assignedRoles[role.roleName]
            // A role with no entry in the map shows the unassigned text instead of a name.
            if (assignee == null) {
                holder.userNameView.setText(StringRes.unassigned)
            } else {
                holder.userNameView.text = assignee.displayName
            }
            holder.selectArea.setOnClickListener { selectUser(role) }
        }
    }

    companion object {
        fun newInstance(): Fragment = AssignRolesFragment()
    }
}
