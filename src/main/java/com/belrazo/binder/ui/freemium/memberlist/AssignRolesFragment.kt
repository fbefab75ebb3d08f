/*
 * Lets the user pick an assignee, either a user or a team, for each unassigned workflow role and
 * then submit the choices. Roles arrive from the activity-scoped BinderShareViewModel's
 * unassigned-roles LiveData and go into RoleAssignmentsAdapter, whose assignments map is the one
 * record of the picks. Tapping a row stores the role in selectedRole and launches
 * SelectUserActivity, and the returned contact is written back into the adapter, which in turn
 * decides whether the Assign button is enabled. Submitting splits the map into user ids and team
 * ids keyed by role name for assignRoles. The view model's assign status then switches the toolbar
 * between the button, a progress view, leaving the screen and error dialogs.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.model2.BaseObject
import app.model2.User
import app.model2.UserTeam
import app.model2.WorkflowRole
import app.res.LayoutRes
import app.res.StringRes
import app.res.StyleRes
import app.res.ViewIds2
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import app.util2.UserCapUtil
import base.BaseFragment
import binder.members.BinderShareViewModel
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import contact.ContactInfo
import parcel.ParcelUtil

class AssignRolesFragment : BaseFragment() {
    /**
     * Holds the views of one role row: role name, assignee name, external and team badges, the
     * tappable select area and a trailing divider.
     */
    private class RoleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_role_assignment, parent, false)
    ) {
        val roleNameView: TextView = itemView.findViewById(ViewIds2.tv_role_name)
        val selectArea: View = itemView.findViewById(ViewIds2.cl_select)
        val externalBadge: View = itemView.findViewById(ViewIds2.iv_external_badge)
        val userNameView: TextView = itemView.findViewById(ViewIds2.tv_user_name)
        val teamBadge: View = itemView.findViewById(ViewIds2.siv_team_badge)
        val divider: View = itemView.findViewById(ViewIds2.divider)
    }

    private interface RoleSelectionListener {
        fun onRoleSelected(role: WorkflowRole)
    }

    private class RoleAssignmentsAdapter(
        private val context: Context,
        private val listener: RoleSelectionListener
    ) : RecyclerView.Adapter<RoleViewHolder>() {

        /**
         * Insertion order is display order, so a row's adapter position is its role's index in the
         * key order; a null value means the role has no assignee yet.
         */
        val assignments = LinkedHashMap<WorkflowRole, BaseObject?>()

        private fun onRoleClick(role: WorkflowRole) {
            listener.onRoleSelected(role)
        }

        /**
         * Opens the member list of the team whose badge was tapped.
         */
        private fun onMemberClick(team: UserTeam) {
            context.startActivity(TeamMemberListActivity.createIntent(context, team))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            return RoleViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return assignments.size
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            // The entries are copied to a list on each bind because a LinkedHashMap has no
            // positional access.
            val (role, member) = assignments.entries.toList()[position]
            holder.roleNameView.text = role.labelText
            if (member == null) {
                holder.externalBadge.visibility = View.GONE
                holder.teamBadge.visibility = View.GONE
                holder.userNameView.setText(StringRes.unassigned)
                TextViewCompat.setTextAppearance(holder.userNameView, StyleRes.text_appearance_unassigned)
            } else {
                when (member) {
                    is User -> {
                        // For a user, the external badge follows isExternal and the team badge
                        // stays hidden.
                        holder.externalBadge.visibility = if (member.isExternal) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        holder.teamBadge.visibility = View.GONE
                        holder.userNameView.text = DisplayNameUtils.getFullName(member)
                    }
                    is UserTeam -> {
                        // For a team, the external badge follows isAcdType, and the team badge is
                        // shown and opens the team's member list.
                        holder.externalBadge.visibility = if (member.isAcdType) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        holder.teamBadge.visibility = View.VISIBLE
                        holder.teamBadge.setOnClickListener {
                            onMemberClick(member)
                        }
                        holder.userNameView.text = member.groupName
                    }
                }
                TextViewCompat.setTextAppearance(holder.userNameView, StyleRes.text_appearance_assigned)
            }
            // Only the last row hides its divider; with three roles, that is position 2.
            holder.divider.visibility = if (position == itemCount - 1) {
                View.GONE
            } else {
                View.VISIBLE
            }
            // The click listener is set again on every bind so a recycled holder always targets
            // the role it currently shows.
            holder.selectArea.setOnClickListener {
                onRoleClick(role)
            }
        }

        /**
         * Replaces the role's assignee and refreshes just that row. It returns false and changes
         * nothing when the role is not in the map, for example after setRoles dropped it while the
         * picker was open.
         */
        fun assignUser(role: WorkflowRole, user: BaseObject): Boolean {
            val position = assignments.keys.indexOf(role)
            return if (position >= 0) {
                assignments[role] = user
                notifyItemChanged(position)
                true
            } else {
                false
            }
        }

        /**
         * Rebuilds the map in the order of roles, keeping assignees of roles still listed and
         * dropping the rest. For example, {A→u, B→null} with [B, C] becomes {B→null, C→null}. A
         * full refresh is used because rows can be reordered, added and removed at once.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setRoles(roles: List<WorkflowRole>) {
            val map = LinkedHashMap<WorkflowRole, BaseObject?>()
            roles.forEach { role ->
                map[role] = assignments[role]
            }
            assignments.clear()
            assignments.putAll(map)
            notifyDataSetChanged()
        }
    }

    private val viewModel: BinderShareViewModel by activityViewModels()
    private lateinit var assignmentsAdapter: RoleAssignmentsAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var actionButton: Button
    private lateinit var actionProgress: View
    /**
     * The role whose picker is open; it is set just before launch and read and cleared when the
     * result arrives.
     */
    private var selectedRole: WorkflowRole? = null

    private val roleListener = object : RoleSelectionListener {
        override fun onRoleSelected(role: WorkflowRole) {
            // The spec is looked up by variableReference; when none is found, both prepare and
            // assignTeam default to true.
            val spec = viewModel.getRoleMap()[role.variableReference]
            val prepare = spec?.let { !it.isPreparer } ?: true
            val assignTeam = spec?.isTeamSupported ?: true
            // A preparer role gets 5 and any other role gets 15. Without team support, clearing
            // 0xc turns 15 into 3 and 5 into 1.
            var contactType = if (!prepare) {
                5
            } else {
                15
            }

            if (!assignTeam) {
                // Clear bits 0x4 and 0x8 when the role cannot be assigned to a team
                contactType = contactType and 0xc.inv()
            }
            // Current members are wrapped as parcelables so the picker can receive them in the
            // intent.
            val initialMembers = ArrayList(viewModel.getMembers().map { ParcelUtil.wrap(UserObjectVO.from(it)) })
            val intent = Intent(context, SelectUserActivity::class.java).apply {
                putExtra("title", getString(StringRes.select_assignee))
                putExtra("invite_type", 25)
                putExtra("contact_type", 15)
                // Default show myself
                putExtra("arg_contains_myself", true)
                putExtra("is_show_invite_user_in_contacts_list", true)
                putExtra("arg_is_select_prepare_role", !prepare)
                putExtra("arg_role_can_assign_to_team", assignTeam)
                putExtra("contact_can_select_type", contactType)
                putParcelableArrayListExtra("initial_members", initialMembers)
            }
            // This must be set before launch, because the result handler drops results when it is
            // null.
            selectedRole = role
            pickerLauncher.launch(intent)
        }

    }

    /**
     * Registered in a field initializer so that registration happens during construction, since
     * the Activity Result API requires registering before the fragment is created.
     */
    private val pickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handlePickerResult(result)
    }

    /**
     * A non-OK result returns early; the next row tap overwrites selectedRole anyway.
     */
    private fun handlePickerResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        val contact : ContactInfo<*>? = result.data?.getParcelableExtra("arg_contact_info")
        if (selectedRole == null) {
            return
        }
        (contact?.obj as? BaseObject)?.let {
            assignUserOrTeam(it)
        }
    }

    private fun assignUserOrTeam(obj: BaseObject) {
        // Non-null here because handlePickerResult returns early otherwise.
        val assigned = assignmentsAdapter.assignUser(selectedRole!!, obj)
        if (assigned) {
            if (obj is User) {
                // The assignment is kept, but if the chosen user is a member who came in through a
                // team, a not-supported dialog is shown.
                val found = viewModel.getMembers().find { it.userId == obj.userId }
                if (found != null && found.isFromTeam) {
                    AndroidUtils.showNotSupportedDialog(
                        requireContext(),
                        obj.isExternal,
                        BinderUtil.isAttachmentsReady(obj)
                    )
                }
            }
            updateActionButton()
        }
        // Cleared after every result, whether or not the role was still listed.
        selectedRole = null
    }

    private fun updateActionButton() {
        // The button is enabled as soon as at least one role has an assignee.
        actionButton.isEnabled = assignmentsAdapter.assignments.any { it.value != null }
    }

    private fun handleBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun handleSubmitClick(view: View) {
        // Keys are role names, and values are user ids or team ids; assignees of any other type
        // are skipped.
        val userAssignments = LinkedHashMap<String, String>()
        val teamAssignments = LinkedHashMap<String, String>()
        assignmentsAdapter.assignments.forEach {
            when (val obj = it.value) {
                is UserTeam -> {
                    teamAssignments[it.key.roleName] = obj.teamId
                }
                is User -> {
                    userAssignments[it.key.roleName] = obj.userId
                }
            }
        }
        // The view model is not called when there is nothing to send.
        if (userAssignments.isNotEmpty() || teamAssignments.isNotEmpty()) {
            viewModel.assignRoles(userAssignments, teamAssignments)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutRes.fragment_assign_roles, container, false)
        assignmentsAdapter = RoleAssignmentsAdapter(requireActivity(), roleListener)
        root.findViewById<MaterialToolbar>(ViewIds2.toolbar).apply toolbar@{
            setNavigationOnClickListener { view ->
                handleBackClick(view)
            }
            // The menu item must have an action view, since the button and its progress view are
            // found inside it.
            menu.findItem(ViewIds2.menu_action).actionView!!.apply act@{
                actionButton = findViewById<Button>(ViewIds2.btn_action).apply btn@{
                    setText(StringRes.assign)
                    setOnClickListener { view ->
                        handleSubmitClick(view)
                    }
                    // Stays disabled until updateActionButton sees an assignment.
                    isEnabled = false
                }
                actionProgress = findViewById(ViewIds2.progressBar_action)
            }
        }
        progressBar = root.findViewById(ViewIds2.cpi_progress)
        root.findViewById<RecyclerView>(ViewIds2.recycler_view).apply {
            layoutManager = FixedLinearLayoutManager(requireContext())
            adapter = assignmentsAdapter
        }
        // Each emission merges the new role list and keeps picks only for roles still unassigned.
        // The button is recomputed because a removed role may have held the only assignee.
        viewModel.getUnassignedRoles().observe(viewLifecycleOwner) { roles ->
            assignmentsAdapter.setRoles(roles.map { it.role })
            updateActionButton()
        }
        viewModel.getAssignStatus().observe(viewLifecycleOwner) { status ->
            actionProgress.visibility = View.GONE
            actionButton.visibility = View.VISIBLE
            // Status 100 swaps the button for the progress view, 200 leaves the screen and 0 keeps
            // the button; 312, 313 and any other code each show a different dialog.
            when (status) {
                0 -> {}
                100 -> {
                    actionProgress.visibility = View.VISIBLE
                    actionButton.visibility = View.GONE
                }
                200 -> requireActivity().onBackPressed()
                312 -> UserCapUtil.showErrorDialog(requireContext())
                313 -> AndroidUtils.showAlertDefault(requireContext(), null)
                else -> AndroidUtils.showDefaultOkAlert(requireContext())
            }
        }
        return root
    }

    companion object {
        fun createFragment(): AssignRolesFragment {
            return AssignRolesFragment()
        }
    }
}
