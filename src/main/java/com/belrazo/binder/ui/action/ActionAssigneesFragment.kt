/*
 * Lets the user pick who an action is assigned to, one slot per row, and then hands that choice to
 * the shared view model. onViewCreated sizes the slot array and fills it from the view model's
 * members. AssigneeAdapter draws one row per slot, and tapping a row records its index and opens
 * the member picker; reassignLauncher writes the picked user back into that slot. The Next menu
 * item checks every slot. In preparer mode it then sets the workflow user and calls
 * ActionListener; otherwise it rewrites the view model's members and adds the next screen on top
 * of this one.
 */
package com.belrazo.binder.ui.action

import app.acknowledgement.AcknowledgementViewModel
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import approval.ApprovalViewModel
import base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.capitalizeSentence
import contact.ContactInfo
import decision.DecisionViewModel
import app.model2.BoardUser as BinderMember
import app.model2.Board
import app.model2.User
import app.model2.WorkflowRole
import app.filerequest.FileRequestViewModel
import integration.IntegrationInputsFragment
import integration.IntegrationViewModel
import integration.JumioInputsFragment
import integration.JumioViewModel
import meetingrequest.MeetRequestInputsFragment
import app.scheduler.MeetRequestViewModel
import parcel.ParcelUtil
import res.R
import app.call.util.SessionUtils
import app.datetime.NewTodoViewModel
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import app.util2.WorkflowUtil
import app.callbacks.AssigneeType
import app.callbacks.StepWrapper

class ActionAssigneesFragment : BaseFragment() {
    /**
     * Called only from applyFirstAssignee, when a preparer is confirmed with Next.
     */
    interface ActionListener {
        fun onAction()
    }

    /**
     * Shared with the activity and the screens added after this one. createFragment sets it, or
     * onCreate after the system re-creates the fragment.
     */
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var errorView: View
    private lateinit var roleRecyclerView: RecyclerView
    /**
     * One entry per row, and null means unassigned. onViewCreated builds it with one slot, or two
     * for a file request with a reviewer. A file request's first slot is its uploader.
     */
    private lateinit var assignees: Array<User?>
    /**
     * The row whose picker is open. Each row's click handler sets it before launching, and the
     * picker's result is written to this slot.
     */
    private var selectedIndex = 0
    private var nextMenuItem: MenuItem? = null
    /**
     * Switches to a single preparer slot that shows only internal members in the picker and skips
     * the members rewrite on Next.
     */
    private var isPreparer = false
    private var actionListener: ActionListener? = null
    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed, before it is created, as the Activity Result API requires. A cancelled picker
     * or one with no data changes nothing.
     */
    private val reassignLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result?.resultCode == Activity.RESULT_OK && result.data != null) {
            val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
            // The picker must return a contact, and its obj is read as the chosen user.
            val contact = result.data!!.getParcelableExtra<Parcelable>("contact")!! as ContactInfo<*>
            val user = contact.obj as User?
            val boardUser = if (isBoardMember) BinderMember(user!!.binderId, user.id) else user

            // Writes the pick into the open slot and redraws only that row. The error view is only
            // hidden here, once no manager remains; Next is what shows it.
            fun updateRole() {
                assignees[selectedIndex] = boardUser
                roleRecyclerView.adapter!!.notifyItemChanged(selectedIndex)
                if (!hasInvalidAssignee()) {
                    errorView.isVisible = false
                }
            }

            // Picking the slot's current user again is a no-op.
            if (boardUser == assignees[selectedIndex]) {
                return@registerForActivityResult
            }

            // A workflow role skips the external, board and team checks below.
            if (boardUser is WorkflowRole) {
                updateRole()
                return@registerForActivityResult
            }

            // These checks run only for a non-null user who is not already in any slot.
            if (boardUser != null && !assignees.contains(boardUser)) {
                // For a to-do request, an external user or a restricted group shows the promo
                // alert and the slot is left unchanged.
                if (boardUser.isExternal || (boardUser is BinderMember && boardUser.isGroupType && boardUser.statistics.isRestricted)) {
                    if (isTodoRequest) {
                        AndroidUtils.showPromoAlert(requireContext())
                        return@registerForActivityResult
                    }
                }

                // Someone outside the board is only assigned if the user confirms the leave
                // dialog, whose callback runs updateRole.
                if (!isBoardMember) {
                    AndroidUtils.showLeaveDialog(requireContext()) { _, _ -> updateRole() }
                    return@registerForActivityResult
                }

                // For a team board member this dialog is informational: control falls through and
                // the slot is still updated.
                if (isTeamBoardMember) {
                    AndroidUtils.showNotSupportedDialog(requireContext(), boardUser.isExternal, BinderUtil.isAttachmentsReady(boardUser))
                }
            }

            updateRole()
        }
    }

    /**
     * Rebuilds members from the slots, one StepWrapper per slot, in slot order. With luckNoRole
     * true it stays empty. The only shown caller reaches this after null slots are ruled out, so
     * it passes false.
     */
    private fun updateAssigneesAndShow(luckNoRole: Boolean) {
        viewModel.apply {
            // A copy is taken before clearing, so the old step ids can still be looked up in the
            // loop below.
            val loaded = members.toList()
            members.clear()
            if (!luckNoRole) {
                assignees.forEachIndexed { index, user: User? ->
                    // A file request's first slot is its uploader, the second its reviewer.
                    val type = if (this !is FileRequestViewModel) AssigneeType.NORMAL
                        else if (index == 0) AssigneeType.UPLOADER else AssigneeType.REVIEWER
                    // an edited action's step of that kind keeps its id: it is updated, not made anew
                    members.add(StepWrapper(loaded.firstOrNull { it.assigneeType == type }?.stepId, user, type))
                }
            }
            // Only a TransactionViewModel reloads its data after its members change.
            if (this is TransactionViewModel) {
                reloadData()
            }
        }

        // For Jumio, integration and meet-request view models, a restricted binder stops here and
        // the activity is finished. members has already been rewritten and reloaded by then.
        val preFragment: Pair<Fragment, String> = when (val vm = viewModel) {
            is JumioViewModel -> {
                if (handleRestrictedAccess()) {
                    return
                }

                JumioInputsFragment.newInstance(vm) to JumioInputsFragment.TAG
            }
            is IntegrationViewModel -> {
                if (handleRestrictedAccess()) {
                    return
                }

                IntegrationInputsFragment.newInstance(vm) to IntegrationInputsFragment.TAG
            }
            is MeetRequestViewModel -> {
                if (handleRestrictedAccess()) {
                    return
                }

                MeetRequestInputsFragment.newInstance(vm) to MeetRequestInputsFragment.TAG
            }
            else -> {
                ActionPreviewFragment.newInstance(viewModel) to "ActionPreviewFragment"
            }
        }

        // add, not replace, keeps this fragment under the next screen, and the back-stack entry
        // lets Back pop that screen and return here.
        parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, preFragment.first, preFragment.second)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Preparer mode has one slot. Only workflowUser is set here; members are not touched, and the
     * listener decides what follows.
     */
    private fun applyFirstAssignee() {
        viewModel.workflowUser = assignees[0]
        actionListener?.onAction()
    }

    fun setActionListener(listener: ActionListener?) {
        actionListener = listener
    }

    private val isTodoRequest: Boolean
        get() {
            val vm = viewModel
            return vm is NewTodoViewModel && vm.todoType == 10
        }

    /**
     * Returns what BinderActionUtil.checkDeletingStatus returns, giving it a callback that
     * finishes the host activity. A true result makes updateAssigneesAndShow return before any
     * screen is added.
     */
    private fun handleRestrictedAccess(): Boolean {
        return BinderActionUtil.checkDeletingStatus(requireContext(), viewModel) {
            requireActivity().finish()
        }
    }

    /**
     * Reads selectedIndex, so callers set it first. Both row click handlers do so. binder must be
     * non-null.
     */
    private fun buildReassignIntent(): Intent {
        val binder = viewModel.binder!!
        val input = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_role_support", viewModel.canInviteAssignees())
        bundle.putBoolean("is_role_enable", viewModel.isStepEditable)
        bundle.putBoolean("is_show_team", viewModel.isNotSpecialState())
        bundle.putBoolean("is_create_edit", true)
        // The internal-only flag is put only for a preparer. Otherwise it is left out of the
        // bundle entirely rather than set to false.
        if (isPreparer) {
            bundle.putBoolean("arg_is_show_internal_only", true)
        }
        if (assignees[selectedIndex] != null) {
            val user: User = assignees[selectedIndex]!!
            // A BinderMember is identified to the picker by identifier, any other user by userId.
            bundle.putString("current_assignee_user_id", if (user is BinderMember) user.identifier else user.userId)
        }
        bundle.putParcelable("BinderObjectVO", ParcelUtil.wrap(BinderObjectVO.from(binder)))
        input.putExtras(bundle)
        return input
    }

    /**
     * True if any filled slot is a manager according to the view model. Null slots are skipped, so
     * an all-empty array gives false.
     */
    private fun hasInvalidAssignee(): Boolean {
        for (assignee in assignees) {
            if (assignee == null) {
                continue
            }

            if (viewModel.isAssigneeManager(assignee)) {
                return true
            }
        }

        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears items added by others, leaving Next as the only entry.
        menu.clear()

        // "Next" menu item
        val nextMenuItem = menu.add(2022, 831, 0, R.string.Next)
        this.nextMenuItem = nextMenuItem

        // MenuItem content descriptions exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextMenuItem.contentDescription = getString(R.string.Next_button)
        }

        nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val actionTextView = ActionTextView(requireContext())
        actionTextView.text = getString(R.string.Next)
        // A custom action view takes the tap itself, so the click is forwarded to
        // onOptionsItemSelected by hand.
        actionTextView.setOnClickListener {
            onOptionsItemSelected(nextMenuItem)
        }
        nextMenuItem.actionView = actionTextView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After createFragment, viewModel is already set, and so is isPreparer. Only after
        // re-creation are both read back from the arguments.
        if (!::viewModel.isInitialized) {
            // Re-created by the system: the activity still holds the screen's view model.
            @Suppress("UNCHECKED_CAST")
            viewModel = ViewModelProvider(requireActivity())[Class.forName(requireArguments().getString("viewModelClass")!!) as Class<ActionViewModel<*>>]
            isPreparer = requireArguments().getBoolean("isPreparer")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_assignees, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            831 -> {
                // Example with two slots. [A, null] gives the select-assignees dialog. [manager,
                // B] shows the error view and goes no further. [A, B] proceeds.
                val luckNoRole = assignees.any { it == null }
                val hasInvalidAssignee = hasInvalidAssignee()
                if (hasInvalidAssignee) {
                    errorView.isVisible = true
                }

                // The to-do check on the first slot runs before the empty-slot check, so it can
                // return even while a slot is empty.
                if (isTodoRequest) {
                    if ((assignees[0]?.isExternal == true) ||
                            (assignees[0] is BinderMember && (assignees[0] as BinderMember).isGroupType && (assignees[0] as BinderMember).statistics.isRestricted)) {
                        AndroidUtils.showPromoAlert(requireContext())
                        return true
                    }
                }

                when {
                    luckNoRole -> {
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(capitalizeSentence(getString(R.string.Select_Assignees)))
                            .setMessage(R.string.Select_Assignees_Message)
                            .setPositiveButton(R.string.OK, null)
                            .show()
                    }
                    // When a manager is present, neither branch matches; the error view shown
                    // above is the only response.
                    !hasInvalidAssignee -> {
                        if (isPreparer) {
                            applyFirstAssignee()
                        } else {
                            updateAssigneesAndShow(luckNoRole)
                        }
                    }
                }

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Next is added to the menu for every view, so the checks above run each time it is
        // tapped.
        setHasOptionsMenu(true)

        // Preparer mode takes the preparer title whatever the view model's type; otherwise the
        // first matching type picks the title.
        val stringId = if (isPreparer) {
            R.string.Select_Preparer_Title
        } else when (viewModel) {
            is ApprovalViewModel -> {
                R.string.Select_Approvers_Title
            }
            is AcknowledgementViewModel -> {
                R.string.Select_Acknowledgers_Title
            }
            is FileRequestViewModel -> {
                R.string.Select_File_Request_Assignees_Title
            }
            is NewFormViewModel -> {
                R.string.Select_Form_Assignees_Title
            }
            is MeetRequestViewModel -> {
                R.string.Select_Meet_Request_Assignees_Title
            }
            is DecisionViewModel -> {
                R.string.Select_Decision_Assignees_Title
            }
            else -> {
                R.string.Select_Action_Assignees_Title
            }
        }
        view.findViewById<TextView>(R.id.action_assignees_title).setText(stringId)

        errorView = view.findViewById(R.id.action_assignees_error)
        roleRecyclerView = view.findViewById(R.id.action_assignees_role_list)
        roleRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        roleRecyclerView.adapter = AssigneeAdapter()

        // Two slots only for a file request with reviewerEnabled, and never in preparer mode.
        val needCount = if (isPreparer) {
            1
        } else if (viewModel is FileRequestViewModel && (viewModel as FileRequestViewModel).reviewerEnabled) {
            2
        } else {
            1
        }
        // The slots are rebuilt from the view model each time the view is created, so a pick
        // survives only once written to members or workflowUser.
        assignees = arrayOfNulls(needCount)

        if (isPreparer) {
            assignees[0] = viewModel.workflowUser
        } else {
            // Slots are filled in member order, not by assigneeType. Members without an assignee
            // are dropped, and so are invited assignees with no workflow role. Extra members are
            // ignored.
            var i = 0
            viewModel.members
                .filter { it.assignee != null }
                .filter {
                    if (it.assignee!!.isInvited) {
                        return@filter viewModel.findWorkflowRoleOf(it.assignee!!) != null
                    } else {
                        return@filter true
                    }
                }
                .forEach {
                    // i is compared before it is incremented, so the write goes to i - 1. Example:
                    // needCount 2 and kept members A, B, C give slots [A, B], and C is skipped.
                    if (needCount > i++) {
                        assignees[i - 1] = it.assignee
                    }
                }
        }

        // Make sure found ActionPreviewFragment
        parentFragmentManager.findFragmentByTag("ActionPreviewFragment")?.let {
            if (it is ActionPreviewFragment) {
                it.viewModel = viewModel
            }
        }

        parentFragmentManager.findFragmentByTag(JumioInputsFragment.TAG)?.let {
            if (it is JumioInputsFragment) {
                it.viewModel = viewModel as JumioViewModel
            }
        }

        parentFragmentManager.findFragmentByTag(IntegrationInputsFragment.TAG)?.let {
            if (it is IntegrationInputsFragment) {
                it.viewModel = viewModel as IntegrationViewModel
            }
        }

        parentFragmentManager.findFragmentByTag(MeetRequestInputsFragment.TAG)?.let {
            if (it is MeetRequestInputsFragment) {
                it.viewModel = viewModel as MeetRequestViewModel
            }
        }
    }

    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        /**
         * One row per slot, so the count is 1 or 2 and never changes after onViewCreated.
         */
        override fun getItemCount(): Int {
            return assignees.size
        }

        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            if (isPreparer) {
                holder.roleNameView.setText(R.string.Preparer)
                holder.promptView.isVisible = true
                holder.promptView.setText(R.string.Preparer_Prompt)
            } else {
                holder.roleNameView.setText(R.string.Assignee)
                holder.promptView.isGone = true
            }

            // Only the last row hides its divider.
            holder.divider.isVisible = position != itemCount - 1

            val user = assignees[position]
            // The slot's user is looked up again among the view model's members, so invited and
            // deleted state come from there.
            val binderUser = user?.let { viewModel.findMember(it.userId) }
            TextViewCompat.setTextAppearance(holder.userNameView, if (user != null) R.style.AssigneeName_Assigned else R.style.AssigneeName_Unassigned)
            when {
                user == null -> {
                    holder.userNameView.setText(R.string.Unassigned)
                }
                user is WorkflowRole -> {
                    holder.userNameView.text = user.roleLabel
                }
                // An invited member is shown by the value that the binder's latest workflow holds
                // for that userId.
                binderUser != null && binderUser.isInvited -> {
                    val board = Board(binderUser.binderId)
                    holder.userNameView.text = WorkflowUtil.getVariableValue(requireContext(), board.latestWorkflow, binderUser.userId)
                }
                else -> {
                    holder.userNameView.text = DisplayNameUtils.getFullName(user)
                }
            }

            // The same external badge is shown for an unsupported session or for a group whose
            // statistics are notifiable.
            if (SessionUtils.isUnsupportedSession(user)) {
                holder.externalBadge.isVisible = true
                holder.externalBadge.setImageResource(R.drawable.ic_external_badge)
            } else if (user is BinderMember && user.isGroupType && SessionUtils.isNotifiableItem(user.statistics)) {
                holder.externalBadge.isVisible = true
                holder.externalBadge.setImageResource(R.drawable.ic_external_badge)
            } else {
                holder.externalBadge.isVisible = false
            }

            if (user is BinderMember && user.isGroupType) {
                holder.teamIndicator.isVisible = true
                // The team icon opens the group's member list from its statistics.
                holder.teamIndicator.setOnClickListener {
                    startActivity(TeamMemberListActivity.createIntent(requireContext(), user.statistics))
                }
            } else {
                holder.teamIndicator.isVisible = false
            }

            val drawableSelect = holder.layoutSelect.background as GradientDrawable
            val drawableTeam = holder.teamIndicator.background as GradientDrawable
            // && binds before ||. A row counts as deleted when its member is deleted, or when it
            // is a group whose board user is deleted.
            if (binderUser != null && binderUser.isDeleted || user is BinderMember && user.isGroupType && user.isGroupBoardUserDeleted) {
                drawableSelect.setColor(Color.parseColor("#1F1F1F1F"))
                drawableTeam.setColor(Color.parseColor("#1F1F1F1F"))
                holder.userNameView.setTextColor(MaterialColors.getColor(holder.userNameView, R.attr.assigneeNameDisabledColor))
                // A deleted row is not clickable, so the reassign button is the only way to open
                // the picker for it.
                holder.layoutSelect.setOnClickListener(null)
                holder.reassignButton.isVisible = true
                holder.reassignButton.setOnClickListener {
                    selectedIndex = position
                    reassignLauncher.launch(buildReassignIntent())
                }
                holder.teamIndicator.isEnabled = false
                holder.externalBadge.alpha = 0.6f
            } else {
                drawableSelect.setColor(MaterialColors.getColor(holder.layoutSelect, R.attr.assigneeItemBackground))
                drawableTeam.setColor(MaterialColors.getColor(holder.layoutSelect, R.attr.assigneeItemBackground))
                holder.userNameView.setTextColor(MaterialColors.getColor(holder.userNameView, R.attr.assigneeNameColor))
                holder.layoutSelect.setOnClickListener {
                    selectedIndex = position
                    reassignLauncher.launch(buildReassignIntent())
                }
                holder.reassignButton.isVisible = false
                holder.reassignButton.setOnClickListener(null)
                holder.teamIndicator.isEnabled = true
                holder.externalBadge.alpha = 1f
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_assignee_role, parent, false)
            return AssigneeViewHolder(view)
        }
    }

    /**
     * Finds each child view once per inflated row, so binding does no lookups.
     */
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val roleNameView: TextView = itemView.findViewById(R.id.tv_role_name)
        val layoutSelect: View = itemView.findViewById(R.id.layout_select)
        val userNameView: TextView = itemView.findViewById(R.id.tv_user_name)
        val externalBadge: AppCompatImageView = itemView.findViewById(R.id.iv_external_badge)
        val reassignButton: MaterialButton = itemView.findViewById(R.id.btn_reassign)
        val promptView: TextView = itemView.findViewById(R.id.tv_prompt)
        val divider: View = itemView.findViewById(R.id.divider)
        val teamIndicator: ImageView = itemView.findViewById(R.id.team_indicator)
    }

    companion object {
        /**
         * The class's simple name. The tag getter returns the same value.
         */
        val TAG: String = ActionAssigneesFragment::class.java.simpleName

        val tag: String
            get() = TAG

        /**
         * viewModel is lateinit and is set here; the arguments keep its class and isPreparer, so
         * onCreate takes it from the activity when the system re-creates the fragment.
         */
        fun createFragment(viewModel: ActionViewModel<*>, isPreparer: Boolean = false, actionListener: ActionListener? = null): ActionAssigneesFragment {
            return ActionAssigneesFragment().apply {
                this.viewModel = viewModel
                this.isPreparer = isPreparer
                arguments = Bundle().apply { putString("viewModelClass", viewModel.javaClass.name); putBoolean("isPreparer", isPreparer) }
                setActionListener(actionListener)
            }
        }
    }
}
