/*
 * Lets the user build and order the assignee list for an action being created or edited, then
 * writes the result back into the shared ActionViewModel and moves on. onViewCreated splits the
 * view model's members of the current assignee type into an adapter's active and removed lists.
 * The user edits the active list by picking contacts through an activity result, swiping rows away
 * and, in sequential mode, dragging them into a new order. The order switch and the "needed by"
 * dialog keep the adapter's sequential flag and assigneeOpts, and updateButtonStates re-derives
 * which controls show after each change. The Next item checks the list, saves members, order and
 * completion rule, then adds either a reviewer copy of this fragment or ActionPreviewFragment to
 * the back stack.
 */
package com.belrazo.binder.ui.action

import app.acknowledgement.AcknowledgementViewModel
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import approval.ApprovalViewModel
import base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model2.BoardUser as BinderMember
import app.model2.User
import app.model2.WorkflowRole as WorkflowVariable
import app.filerequest.FileRequestViewModel
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView
import app.datetime.NewTodoViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import contact.ContactInfo
import core.AppContext
import app.interactor.MyProfileInteractorImpl
import org.parceler.Parcels
import res.R
import app.call.util.SessionUtils
import app.callback.SwipeMenu
import swipe.SwipeMenuItem
import app.todo.TodoViewModel
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import app.callbacks.AssigneeType
import app.callbacks.CompletionRule
import app.callbacks.ExecutionMode
import app.callbacks.StepWrapper

/**
 * A fragment to choose the assignee by multiple assignee
 *
 */
class ActionMultipleAssigneesFragment : BaseFragment() {

    /**
     * Adapter for list of assignees
     *
     */
    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        /**
         * Controls whether rows show the drag handle and order number, and is read when
         * assigneeOrder is saved. The true start value is overwritten in onViewCreated before the
         * adapter is attached.
         */
        private var sequential = true

        /**
         * List of active assignees
         */
        val assignees: ArrayList<StepWrapper> = ArrayList(15)

        /**
         * List of removed or no longer valid assignees
         */
        val deletedAssignees: ArrayList<StepWrapper> = ArrayList(15)

        /**
         * Counts only active assignees; entries in deletedAssignees never get a row.
         */
        override fun getItemCount(): Int {
            return assignees.size
        }

        /**
         * Holders are recycled, so every branch sets visibility, alpha and colors itself.
         * Otherwise a row that last showed a disabled team at 0.6 alpha would keep that look when
         * rebound to a user. Branches are tried in order: a workflow role, then a team member,
         * then any other non-null assignee. A null assignee only gets the resets at the top.
         */
        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            val assignee = assignees[position].assignee
            val externalIndicator = holder.externalIndicator
            // Defaults first, so that the branches below only need to turn indicators on.
            externalIndicator.visibility = View.GONE
            holder.externalIndicator.alpha = 1f
            holder.avatarView.alpha = 1f
            holder.teamIndicator.visibility = View.GONE
            // The number is position + 1, so the first row shows 1. After a drag, onItemDragEnd
            // rebinds every row so the numbers follow the new order.
            if (sequential) {
                holder.handleView.visibility = View.VISIBLE
                holder.orderView.visibility = View.VISIBLE
                holder.orderView.text = (position + 1).toString()
            } else {
                holder.handleView.visibility = View.GONE
                holder.orderView.visibility = View.GONE
            }
            if (assignee is WorkflowVariable) {
                holder.nameView.text = assignee.roleName
                // A role row always shows the generic Role label as its info line, not member
                // details.
                val role = getString(R.string.Role)
                holder.infoView.text = role
                ParticipantViewBinder.showPersonCover(holder.avatarView, assignee)
                holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorTextPrimary))
                holder.infoView.setTextColor(MaterialColors.getColor(holder.infoView, R.attr.colorTextSecondary))
            } else if (assignee is BinderMember && assignee.isTeam) {
                holder.nameView.text = assignee.groupName
                ParticipantViewBinder.showResourceCover(holder.avatarView, assignee.group)
                holder.teamIndicator.visibility = View.VISIBLE
                // The external indicator shows only when SessionUtils reports the team's group as
                // external.
                holder.externalIndicator.visibility =
                    if (SessionUtils.isExternalGroup(assignee.group)) View.VISIBLE else View.GONE
                // The listener is set again on every bind, replacing the one from whatever row the
                // holder showed before, so a tap always opens the members of the team bound now.
                holder.teamIndicator.setOnClickListener {
                    // show the members of the team
                    startActivity(TeamMemberListActivity.createIntent(requireContext(), assignee.group))
                }
                // A disabled team keeps its icon but can't be tapped to list members. Its external
                // indicator and avatar drop to 0.6 alpha, and its text uses disabled colors.
                holder.teamIndicator.isEnabled = !assignee.isGroupDisabled
                holder.externalIndicator.alpha = if (!assignee.isGroupDisabled) 1f else 0.6f

                if (assignee.isGroupDisabled) {
                    holder.avatarView.alpha = 0.6f
                    holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorTextDisabled))
                    holder.infoView.setTextColor(MaterialColors.getColor(holder.infoView, R.attr.colorTextDisabled))
                    // Client teams and other teams get different disabled wording.
                    holder.infoView.setText(
                        if (assignee.group.isClientGroup) R.string.Disabled_client_team else R.string.Disabled_team
                    )
                } else {
                    holder.avatarView.alpha = 1f

                    holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorTextPrimary))
                    holder.infoView.setTextColor(MaterialColors.getColor(holder.infoView, R.attr.colorTextSecondary))
                    // The count both picks the plural form and fills the number: memberCount 1
                    // picks the "one" form of the string, 3 the "other" form. Client teams have
                    // their own plural set.
                    val size = assignee.memberCount
                    val members = resources.getQuantityString(
                        if (assignee.group.isClientGroup) R.plurals.client_team_member_count else R.plurals.team_member_count,
                        size, size
                    )
                    holder.infoView.text = members
                }
            } else if (assignee != null) {
                ParticipantViewBinder.showItemWithSelf(holder.avatarView, assignee, false)
                holder.nameView.text = DisplayNameUtils.getDisplayName(assignee)
                holder.externalIndicator.visibility =
                    if (SessionUtils.isExternalUser(assignee)) View.VISIBLE else View.GONE
                // A disabled user is greyed out. isDeleted is only checked inside this branch, so
                // a deleted user who is not also disabled shows normal info.
                if (assignee.isDisabled) {
                    holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorTextDisabled))
                    holder.infoView.setTextColor(MaterialColors.getColor(holder.infoView, R.attr.colorTextDisabled))
                    if (assignee.isDeleted) {
                        holder.infoView.text = getString(R.string.Deleted_user)
                    } else {
                        holder.infoView.text = getString(R.string.Disabled_user)
                    }
                } else {
                    holder.nameView.setTextColor(MaterialColors.getColor(holder.nameView, R.attr.colorTextPrimary))
                    holder.infoView.setTextColor(MaterialColors.getColor(holder.infoView, R.attr.colorTextSecondary))
                    // For an active user the info line comes from SessionUtils.getUserInfo.
                    holder.infoView.text = SessionUtils.getUserInfo(assignee)
                }
            }
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_action_assignee, parent, false)
            return AssigneeViewHolder(view)
        }

        /**
         * Only stores the flag. The caller must notify the adapter so that handles and numbers are
         * redrawn, as onOrderSwitchChanged does.
         */
        fun setSequential(sequential: Boolean) {
            this.sequential = sequential
        }

        fun isSequential(): Boolean {
            return sequential
        }
    }

    /**
     * View holder of list item
     */
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per inflated row and reused on every later bind, so
         * item_action_assignee must contain all seven ids.
         */
        val handleView: View = itemView.findViewById(R.id.assignee_handle)
        val avatarView: MXCoverView = itemView.findViewById(R.id.assignee_avatar)
        val nameView: TextView = itemView.findViewById(R.id.assignee_name)
        val infoView: TextView = itemView.findViewById(R.id.assignee_info)
        val orderView: TextView = itemView.findViewById(R.id.assignee_order)
        val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)
        val teamIndicator: ImageView = itemView.findViewById(R.id.team_indicator)
    }

    /**
     * Created in onCreateOptionsMenu. updateButtonStates and confirmAddSelf read it, so they rely
     * on the menu having been built.
     */
    private lateinit var menuNext: MenuItem
    private lateinit var errorView: View
    private lateinit var assigneeHeaderView: View
    private lateinit var adapter: AssigneeAdapter
    private lateinit var optionsView: View
    private lateinit var assigneesTitle: TextView
    private lateinit var orderTv: TextView
    private lateinit var orderSwitch: SwitchCompat
    private lateinit var legacyTodoWarning: View
    private lateinit var actionSelectAssigneeWarningTv: TextView
    private lateinit var addAssigneeButton: MaterialButton

    /**
     * Set by newInstance before the fragment is shown; the arguments keep its class, so onCreate
     * takes it from the activity when the system re-creates the fragment.
     */
    lateinit var viewModel: ActionViewModel<*>
    /**
     * Set in onViewCreated for forms and reviewer file requests. While true, the order switch and
     * completion-rule options stay hidden and the list is kept parallel.
     */
    private var hasWarning: Boolean = false
    /**
     * This rule is restored when the user turns sequential order on. Forms and file requests
     * change it to ANYONE.
     */
    private var defaultOptions: CompletionRule = CompletionRule.ALL
    /**
     * This is the rule written to actionData on Next. onViewCreated replaces the start value with
     * the one already saved in the view model.
     */
    private var assigneeOpts: CompletionRule = defaultOptions
    /**
     * The assignee type this screen edits. Only file requests change it, taking the view model's
     * role, so one fragment class serves both the uploader and the reviewer step.
     */
    private var actionType: AssigneeType = AssigneeType.NORMAL

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires. Results go to onContactPicked.
     */
    private val selectMemberLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onContactPicked(it) }

    /**
     * Lazy because viewModel is not set at construction. The first read must happen after
     * newInstance or onCreate has set it.
     */
    private val isTodo by lazy { viewModel is NewTodoViewModel }
    private val isFileRequest by lazy { viewModel is FileRequestViewModel }
    private val isForm by lazy { viewModel is NewFormViewModel }

    /**
     * Asks the view model about each active entry. The !! means an active entry without an
     * assignee throws here.
     */
    private fun hasUnsupportedAssignee(): Boolean {
        return adapter.assignees.any {
            viewModel.isUnsupportedAssignee(it.assignee!!)
        }
    }

    /**
     * A to-do whose binder exists and is not completed may proceed even with an empty list. In
     * every other case at least one assignee is needed, so an empty list disables Next.
     */
    private fun canProceed(): Boolean {
        if (isTodo) {
            val binderFeed = viewModel.binder
            if (binderFeed != null && !binderFeed.isCompleted) {
                return true
            }
        }
        return adapter.assignees.isNotEmpty()
    }

    /**
     * Re-run after each add or remove. For non-to-dos it can hide the error once no unsupported
     * assignee remains, but it never shows it; only Next does that.
     */
    private fun updateButtonStates() {
        if (isTodo) {
            // a to-do takes a single assignee only
            addAssigneeButton.isEnabled = adapter.assignees.isEmpty()
            addAssigneeButton.isClickable = adapter.assignees.isEmpty()
            // The action view is what the user taps, so its enabled state, not the MenuItem's,
            // decides whether Next reacts.
            menuNext.actionView?.isEnabled = canProceed()
        } else {
            menuNext.actionView?.isEnabled = canProceed()
            if (!hasUnsupportedAssignee()) {
                errorView.visibility = View.GONE
            }
            assigneeHeaderView.visibility = if (adapter.assignees.isNotEmpty()) View.VISIBLE else View.GONE
            // The completion-rule picker only applies to a non-empty parallel list on a screen
            // without a warning.
            optionsView.visibility =
                if (adapter.isSequential() || adapter.assignees.isEmpty() || hasWarning) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clears items left by earlier calls so that only one Next item exists.
        menu.clear()

        // onOptionsItemSelected recognises Next by the item id 213, so the two values must stay
        // the same.
        menuNext = menu.add(
            2023,
            213,
            0,
            R.string.Next
        )
        // MenuItem.setContentDescription exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuNext.contentDescription = getString(R.string.Next_button_description)
        }
        menuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val context = requireContext()
        // A custom action view takes over the menu item's clicks. Its listener therefore forwards
        // them to onOptionsItemSelected with menuNext. Its enabled state is computed here because
        // the menu may be rebuilt after the list has changed.
        val actionView = ActionTextView(context).apply {
            text = getString(R.string.Next)
            setOnClickListener { onOptionsItemSelected(menuNext) }
            isEnabled = canProceed()
        }
        menuNext.actionView = actionView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance sets viewModel before the fragment is used, so it is unset only after the
        // system rebuilds the fragment from its arguments. ViewModelProvider then returns the
        // activity's instance for the stored class, or creates one if none is held.
        if (!::viewModel.isInitialized) {
            // Re-created by the system: the activity still holds the screen's view model.
            @Suppress("UNCHECKED_CAST")
            viewModel = ViewModelProvider(requireActivity())[Class.forName(requireArguments().getString("viewModelClass")!!) as Class<ActionViewModel<*>>]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_multiple_assignees, container, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The checks run in a fixed order and each one ends the tap early. An empty list on a
        // non-editable action first offers self-assignment. For a single to-do assignee, myself or
        // a client team as the first entry is refused. Any unsupported assignee then shows the
        // error. Only after all of these is the list written back.
        if (item.itemId == 213) {
            // True only for a NewTodoViewModel with an open binder. In that case an empty list
            // skips the self-assignment prompt and is saved as it is.
            val isEditable = isTodoEditable()

            // with no assignee, ask to assign the action to myself
            if (!isEditable && adapter.assignees.isEmpty()) {
                // confirmAddSelf calls this method again after adding myself, so all the checks
                // run again with one assignee.
                confirmAddSelf()
                return true
            }

            // check self when choose member
            if (isSingleTodoAssignee() && adapter.assignees.isNotEmpty()
                && adapter.assignees[0].assignee != null
                && adapter.assignees[0].assignee!!.isMyself
            ) {
                // Only the first entry is checked, since this kind of to-do takes a single
                // assignee.
                AndroidUtils.showCannotAssignAlert(requireContext())
                return true
            }

            // check a team member whose team is a client team
            if (isSingleTodoAssignee() && adapter.assignees.isNotEmpty()
                && adapter.assignees[0].assignee is BinderMember
                && (adapter.assignees[0].assignee as BinderMember).isTeam
                && (adapter.assignees[0].assignee as BinderMember).group
                    .isClientGroup
            ) {
                AndroidUtils.showCannotAssignAlert(requireContext())
                return true
            }

            if (hasUnsupportedAssignee()) {
                // The error stays visible until updateButtonStates finds no unsupported assignee,
                // and the rows are rebound with it.
                errorView.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
                return true
            }

            // The fragment stays null unless the uploader branch builds the reviewer screen. Null
            // selects the preview path below.
            var fragment: Fragment? = null
            var fragmentTag: String? = null
            // The cast holds because actionType becomes UPLOADER only when it is read from a
            // FileRequestViewModel's role.
            if (actionType == AssigneeType.UPLOADER && (viewModel as FileRequestViewModel).reviewerEnabled) {
                // save the uploaders, then pick the reviewers
                viewModel.members.removeAll { it.assigneeType == AssigneeType.UPLOADER }
                // Old uploader entries are removed before these are added, so tapping Next again
                // after coming back does not duplicate them. Removed entries, whose assignee is
                // null, are stored as well.
                viewModel.members.addAll(adapter.assignees)
                viewModel.members.addAll(adapter.deletedAssignees)
                // Order and rule are saved here because the reviewer screen skips writing them
                // (see the REVIEWER check below), so the uploader screen's settings are the ones
                // kept.
                viewModel.actionData.assigneeOrder = toAssigneeOrder(adapter.isSequential())
                viewModel.actionData.assigneeOpts = assigneeOpts
                (viewModel as FileRequestViewModel).role = AssigneeType.REVIEWER

                // role is switched before the new fragment reads it, so its onViewCreated loads
                // REVIEWER as its actionType. Both screens share this view model.
                fragment = newInstance(viewModel as FileRequestViewModel)
                fragmentTag = logTag
            }
            if (fragment == null) {
                // On the reviewer screen only reviewer entries are replaced, which keeps the
                // uploaders saved by the previous screen. Every other type rebuilds members from
                // scratch.
                if (actionType == AssigneeType.REVIEWER) {
                    viewModel.members.removeAll { it.assigneeType == AssigneeType.REVIEWER }
                } else {
                    viewModel.members.clear()
                }
                // Step reuse only happens for forms with editable steps that have removed entries.
                // Every other case appends active and removed entries as they are.
                if (isForm && viewModel.isStepEditable && adapter.deletedAssignees.isNotEmpty()) {
                    // new assignees take over the steps of the removed ones in step order
                    adapter.deletedAssignees.sortBy { it.stepId }
                    val changed = mutableListOf<StepWrapper>()
                    // Example: freed steps sorted to "1","2" and the list is A(step "3"), B, C, D.
                    // A is kept, B fills "1", C fills "2", and D has no freed step left, so it
                    // goes to changed. The result is B, C, A, then D.
                    for (s in adapter.assignees) {
                        // An entry that already has a step id keeps its step; only entries without
                        // one are new.
                        val modified = !s.stepId.isNullOrEmpty()
                        if (modified) {
                            viewModel.members.add(s)
                        } else {
                            if (adapter.deletedAssignees.isNotEmpty()) {
                                // The reused wrapper keeps its step id and other fields; only its
                                // assignee is replaced.
                                val d = adapter.deletedAssignees.removeAt(0)
                                d.assignee = s.assignee
                                viewModel.members.add(d)
                            } else {
                                // New assignees beyond the number of freed steps keep their list
                                // order and go after all stepped entries.
                                changed.add(s)
                            }
                        }
                    }
                    // Step ids are compared as strings, so "10" sorts before "2". The list is
                    // sorted before changed is appended, so entries without a step stay at the
                    // end.
                    viewModel.members.sortBy { it.stepId }
                    viewModel.members.addAll(changed)
                    // Removed entries that no new assignee took over go last, with their assignee
                    // still null.
                    viewModel.members.addAll(adapter.deletedAssignees)
                } else {
                    viewModel.members.addAll(adapter.assignees)
                    viewModel.members.addAll(adapter.deletedAssignees)
                }
                // The reviewer screen leaves order and rule untouched, so the values saved by the
                // uploader screen remain.
                if (actionType != AssigneeType.REVIEWER) {
                    viewModel.actionData.assigneeOrder = toAssigneeOrder(adapter.isSequential())
                    viewModel.actionData.assigneeOpts = assigneeOpts
                }
                // prepareSteps runs only after members has been rebuilt, so it sees the final
                // list.
                if (viewModel is TransactionViewModel) {
                    (viewModel as TransactionViewModel).prepareSteps()
                }
                // The preview tag is the same one that onViewCreated looks up to hand the preview
                // this view model.
                fragment = ActionPreviewFragment.newInstance(viewModel)
                fragmentTag = "action_preview_fragment"
            }
            // add plus addToBackStack keeps this screen underneath; Back pops the transaction and
            // shows it again with its list intact.
            fragment?.let { frag ->
                parentFragmentManager.beginTransaction().add(
                    R.id.fragment_container, frag, fragmentTag!!
                )
                    .addToBackStack(null).commit()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this flag onCreateOptionsMenu never runs and menuNext is never created.
        setHasOptionsMenu(true)

        // actionType must be known before the option list and the member filter below, since both
        // depend on it.
        if (isFileRequest) {
            actionType = (viewModel as FileRequestViewModel).role
        }
        // These labels are the strings that parseOption and optionLabel compare, so the dialog's
        // choices map back to a CompletionRule.
        val options = mutableListOf(
            getString(R.string.Any_of_the_above),
            getString(R.string.Majority_of_the_above),
            getString(R.string.All_of_the_above)
        )

        if (actionType == AssigneeType.UPLOADER) {
            // An uploader screen drops Majority at index 1, leaving Any and All, so there which 1
            // means All.
            options.removeAt(1)
        }

        val adapter = AssigneeAdapter()
        // The same StepWrapper objects end up in the adapter and in viewModel.members. Setting
        // assignee to null below therefore also changes the stored entry.
        viewModel.members.forEach {
            if (actionType == it.assigneeType) {
                // a missing assignee, or a binder member no longer found, goes to the removed list
                if (it.assignee != null
                    && (!it.assignee!!.isBinderMember
                            || viewModel.findMember(it.assignee!!.userId) != null)
                ) {
                    adapter.assignees.add(it)
                } else {
                    it.assignee = null
                    adapter.deletedAssignees.add(it)
                }
            }
        }
        // To-dos are always parallel. Otherwise any saved order other than PARALLEL counts as
        // sequential.
        val isSequential = if (isTodo) false else isSequentialOrder(viewModel.actionData.assigneeOrder)
        adapter.setSequential(isSequential)
        // The local adapter shadows the field for the rest of this method; both refer to the same
        // object.
        this.adapter = adapter

        val actionName: TextView = view.findViewById(R.id.action_assignees_title)
        actionName.setText(
            when (viewModel) {
                is ApprovalViewModel -> R.string.Assign_approvers
                is TodoViewModel -> R.string.Assign_to_do
                is NewTodoViewModel -> R.string.Assign_to_do
                is NewFormViewModel -> R.string.Assign_form
                is FileRequestViewModel ->
                    if (actionType == AssigneeType.UPLOADER) {
                        R.string.Assign_uploaders
                    } else {
                        R.string.Assign_reviewers
                    }
                else -> R.string.Assign_action
            }
        )

        errorView = view.findViewById(R.id.action_assignees_error)
        assigneeHeaderView = view.findViewById(R.id.action_assignees_header)
        assigneesTitle = view.findViewById(R.id.assignees_title_tv)
        orderTv = view.findViewById(R.id.assignees_order_tv)
        val recyclerView: DragableRecyclerView = view.findViewById(R.id.action_assignees_list)
        optionsView = view.findViewById(R.id.action_assignees_options)
        orderSwitch = view.findViewById(R.id.action_assignees_order_switch)
        val optionsTv: TextView = view.findViewById(R.id.action_assignees_option_needed_subtitle)
        legacyTodoWarning = view.findViewById(R.id.legacy_todo_warning)
        actionSelectAssigneeWarningTv = view.findViewById(R.id.action_select_assignee_warning_msg)
        // Forms and file requests show a warning and default to ANYONE. Only forms and reviewer
        // screens set hasWarning, so an uploader screen still gets the order switch and options.
        when (viewModel) {
            is NewFormViewModel -> {
                actionSelectAssigneeWarningTv.visibility = View.VISIBLE
                actionSelectAssigneeWarningTv.text = getString(R.string.form_assignee_warning)
                hasWarning = true
                defaultOptions = CompletionRule.ANYONE
            }
            is FileRequestViewModel -> {
                actionSelectAssigneeWarningTv.visibility = View.VISIBLE
                actionSelectAssigneeWarningTv.text = getString(
                    if (actionType == AssigneeType.UPLOADER) {
                        R.string.uploader_assignee_warning
                    } else {
                        R.string.reviewer_assignee_warning
                    }
                )
                if (actionType == AssigneeType.REVIEWER) {
                    hasWarning = true
                    assigneesTitle.text = getString(R.string.Reviewers)
                } else {
                    assigneesTitle.text = getString(R.string.Uploaders)
                }
                defaultOptions = CompletionRule.ANYONE
            }
        }

        // Read after defaultOptions is set, so a rule already saved in the view model wins over
        // the default on entry.
        assigneeOpts = viewModel.actionData.assigneeOpts
        // There are three layouts: to-do, warning and normal. Only the normal one wires the order
        // switch listener.
        if (isTodo) {
            orderSwitch.visibility = View.GONE
            orderTv.visibility = View.GONE
            assigneesTitle.text = getString(R.string.Assignee)
            legacyTodoWarning.visibility = View.VISIBLE
            optionsView.visibility = View.GONE
        } else if (hasWarning) {
            legacyTodoWarning.visibility = View.GONE
            assigneeHeaderView.visibility = if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            orderSwitch.visibility = View.GONE
            orderTv.visibility = View.GONE
            optionsView.visibility = View.GONE
            // Warning screens are forced to parallel whatever order was saved, so a form saves
            // PARALLEL on Next.
            adapter.setSequential(false)
        } else {
            legacyTodoWarning.visibility = View.GONE
            assigneeHeaderView.visibility = if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            optionsView.visibility =
                if (!adapter.isSequential() && adapter.assignees.isNotEmpty()) View.VISIBLE else View.GONE
            // isChecked is set before the listener is attached, so setting the initial state does
            // not trigger onOrderSwitchChanged.
            orderSwitch.isChecked = adapter.isSequential()
            orderSwitch.setOnCheckedChangeListener { button, isChecked ->
                onOrderSwitchChanged(optionsTv, recyclerView, button, isChecked)
            }
        }

        // for recyclerView item drag and move
        recyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        recyclerView.setAdapter(adapter)

        // for recyclerView item remove and drag
        recyclerView.setMenuCreator { menu: SwipeMenu -> buildSwipeMenu(menu) }
        recyclerView.setSwipeEnable(true)
        // Long-press dragging is only allowed in sequential mode; onOrderSwitchChanged keeps this
        // in step with the switch.
        recyclerView.setLongPressDragEnabled(adapter.isSequential())
        recyclerView.setOnItemDragListener(object : DragableRecyclerView.OnItemDragListener {
            override fun shouldInterceptDrag(): Boolean {
                return false
            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                viewHolder?.itemView?.setBackgroundResource(R.drawable.bg_dragging_item)
            }

            override fun onItemMoved(
                recyclerView: RecyclerView,
                source: RecyclerView.ViewHolder,
                from: Int,
                target: RecyclerView.ViewHolder,
                to: Int,
                x: Int,
                y: Int
            ) {
                // The backing list is moved the same way as the row so that adapter positions keep
                // matching. notifyItemMoved only moves the row; the numbers are refreshed when the
                // drag ends.
                val step = adapter.assignees.removeAt(from)
                adapter.assignees.add(to, step)
                adapter.notifyItemMoved(from, to)
            }

            override fun onItemDragEnd(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?) {
                viewHolder?.itemView?.setBackgroundColor(Color.TRANSPARENT)
                // A full rebind renumbers every row after the reorder.
                adapter.notifyDataSetChanged()
            }
        })
        // The swipe menu has a single Delete item, so the item arguments are ignored and any click
        // removes the row.
        recyclerView.setOnSwipedMenuItemClickListener { position: Int, _, _, _ ->
            removeAssigneeAt(position, adapter)
        }

        addAssigneeButton = view.findViewById(R.id.action_assignees_add)
        addAssigneeButton.setOnClickListener { onAddAssigneeClick(it) }
        // Matches updateButtonStates: a to-do that already has an assignee starts with the add
        // button off.
        if (isTodo && adapter.assignees.size >= 1) {
            addAssigneeButton.isEnabled = false
            addAssigneeButton.isClickable = false
        }

        // The label shows the current rule, and the dialog opens with that label preselected.
        optionsTv.text = optionLabel(assigneeOpts)
        view.findViewById<View>(R.id.action_assignees_option_needed).setOnClickListener {
            showOrderOptionsDialog(options, optionsTv)
        }

        val emptyTapView = view.findViewById<TextView>(R.id.action_assignees_message)
        emptyTapView.setText(
            when (viewModel) {
                is ApprovalViewModel -> R.string.add_approvers_message
                is TodoViewModel -> R.string.add_to_do_assignees_message
                is AcknowledgementViewModel -> R.string.add_assignees_message
                is FileRequestViewModel -> R.string.add_file_request_assignees_message
                else -> R.string.add_assignees_message
            }
        )

        // Gives an already existing preview fragment this screen's view model; anything that is
        // not an ActionPreviewFragment is left alone.
        parentFragmentManager.findFragmentByTag("action_preview_fragment")
            ?.let {
                (it as? ActionPreviewFragment)?.viewModel = viewModel
            }
    }

    /**
     * State is reset only when the flag really changes. Turning sequential on restores
     * defaultOptions, since the rule picker is hidden in that mode. Turning it off keeps the
     * current rule. Drag and options visibility are updated on every call.
     */
    private fun onOrderSwitchChanged(optionsTv: TextView, recyclerView: DragableRecyclerView, button: CompoundButton, isChecked: Boolean) {
        if (adapter.isSequential() != isChecked) {
            adapter.setSequential(isChecked)
            if (isChecked) {
                assigneeOpts = defaultOptions
                optionsTv.text = optionLabel(assigneeOpts)
            }
            adapter.notifyDataSetChanged()
        }
        recyclerView.setLongPressDragEnabled(isChecked)
        optionsView.visibility = if (isChecked || adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Builds the single Delete item that the swipe menu shows for every row.
     */
    private fun buildSwipeMenu(menu: SwipeMenu) {
        val deleteItem = SwipeMenuItem(requireContext())
        deleteItem.setBackground(R.color.swipe_delete_background)
        deleteItem.setWidth(
            resources.getDimensionPixelSize(R.dimen.swipe_menu_item_width)
        )
        deleteItem.setTitle(R.string.Delete)
        deleteItem.setTitleSize(18)
        deleteItem.setTitleColor(MaterialColors.getColor(requireContext(), R.attr.colorOnDelete, 0))
        menu.addMenuItem(deleteItem)
    }

    /**
     * An entry that had an assignee and a step id is kept in deletedAssignees with its assignee
     * cleared, so Next can reuse or store its step. One without a step id is dropped entirely.
     */
    private fun removeAssigneeAt(
        position: Int,
        adapter: AssigneeAdapter
    ) {
        val deletedItem = adapter.assignees.removeAt(position)
        if (deletedItem.assignee != null) {
            deletedItem.assignee = null
            if (!deletedItem.stepId.isNullOrEmpty()) {
                adapter.deletedAssignees.add(
                    deletedItem
                )
            }
        }
        adapter.notifyItemRemoved(position)
        // The rows after the removed one are rebound to renumber them. Example: removing position
        // 1 of 4 leaves 3, so range (1, 2) turns the shown 3 and 4 into 2 and 3.
        if (position < adapter.assignees.size) {
            adapter.notifyItemRangeChanged(position, adapter.assignees.size - position)
        }
        updateButtonStates()
    }

    private fun onAddAssigneeClick(view: View) {
        // A cap of 15 active assignees, the same number shown in the message.
        if (adapter.assignees.size >= 15) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Cannot_add_assignee)
                .setMessage(getString(R.string.max_assignees_reached, 15))
                .setNegativeButton(R.string.OK, null)
                .show()
        } else {
            val intent = createReassignIntent()
            selectMemberLauncher.launch(intent)
        }
    }

    /**
     * The preselected index comes from indexOf on the current rule's label. If that label is not
     * offered, as with Majority on an uploader screen, it is -1 and nothing is checked.
     */
    private fun showOrderOptionsDialog(optional: MutableList<String>, optionsTv: TextView) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Needed_by)
            .setSingleChoiceItems(optional.toTypedArray(), optional.indexOf(optionLabel(assigneeOpts))) { dialog, which ->
                onOrderOptionPicked(optional, optionsTv, dialog, which)
            }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    /**
     * The rule is parsed back from the chosen label. Picking closes the dialog at once; Cancel
     * leaves the rule unchanged.
     */
    private fun onOrderOptionPicked(optional: MutableList<String>, optionsTv: TextView, dialog: DialogInterface, which: Int) {
        assigneeOpts = parseOption(optional[which])
        optionsTv.text = optional[which]
        dialog.dismiss()
    }

    /**
     * Only a successful result with data is handled. Any other result leaves the list unchanged.
     */
    private fun onContactPicked(it: ActivityResult) {
        if (it.resultCode == Activity.RESULT_OK && it.data != null) {
            val selectedTeamBoardMember = it.data!!.getBooleanExtra("is_board_member", false)
            val selectedTeamTeamBoardMember = it.data!!.getBooleanExtra("is_team_board_member", false)
            val contact = it.data!!.getParcelableExtra<Parcelable>("contact")!!
            val member = (contact as ContactInfo<*>).`object` as User?

            if (member != null) {
                // Check if the member is already in the list or in the action; such a member is not
                // added again.
                val alreadyAdded = adapter.assignees.any { stepWrapper ->
                    stepWrapper.assignee == member
                } || viewModel.members.any { stepWrapper ->
                    stepWrapper.assignee == member
                }
                // A contact already in the list or in the action's members is ignored without any
                // message.
                if (alreadyAdded) {
                    return
                }
                // When the contact was picked as both a team board member and a team-team board
                // member, the board member alert is shown.
                if (!alreadyAdded && selectedTeamBoardMember && selectedTeamTeamBoardMember) {
                    AndroidUtils.showBoardMemberAlert(
                        requireContext(),
                        member.isMyself,
                        member.fullName
                    )
                } else if (member.isMyself || (member is BinderMember && member.isTeam && member.group
                        .isClientGroup)
                ) {
                    // myself or a client team can't be the assignee of this kind of to-do
                    if (isSingleTodoAssignee()) {
                        AndroidUtils.showCannotAssignAlert(requireContext())
                        return
                    }
                }
            }
            // A contact picked as a team board member is stored as a new BinderMember built from
            // its objectId and id. Any other contact is stored as the picked User.
            val normalAssignee = if (selectedTeamBoardMember) {
                BinderMember(member!!.objectId, member.id)
            } else {
                member
            }
            // The new entry has no step id, so Next treats it as a new assignee. It is appended at
            // the end, so its row number equals the new size.
            adapter.assignees.add(StepWrapper(assignee = normalAssignee, assigneeType = actionType))
            updateButtonStates()
            adapter.notifyItemInserted(adapter.assignees.size - 1)
        }
    }

    /**
     * On Assign, myself is added and Next is run again at once. Cancel leaves the list empty.
     */
    private fun confirmAddSelf() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Assign_to_yourself)
            .setMessage(R.string.assign_to_yourself_message)
            .setPositiveButton(R.string.Assign) { dialog, which ->
                adapter.assignees.add(StepWrapper(assignee = MyProfileInteractorImpl.getInstance().myself))
                updateButtonStates()
                adapter.notifyItemInserted(adapter.assignees.size - 1)
                // Re-entering Next repeats all its checks, now with one assignee.
                onOptionsItemSelected(menuNext)
            }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    private fun isSingleTodoAssignee(): Boolean {
        return ((viewModel is NewTodoViewModel)
                && (viewModel as NewTodoViewModel).todoType == 10)
    }

    /**
     * Uses the same test as canProceed's to-do branch. isTodo is the same NewTodoViewModel check,
     * so the two always agree.
     */
    private fun isTodoEditable(): Boolean {
        if (viewModel is NewTodoViewModel) {
            val binderFeed = viewModel.binder
            if ((binderFeed != null) && !binderFeed.isCompleted) {
                return true
            }
        }
        return false
    }

    private fun createReassignIntent(): Intent {
        // Needs a binder: the !! throws if the view model has none. The picker also receives the
        // view model's role and team flags and the binder wrapped with Parceler.
        val binderFeed = viewModel.binder!!
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_role_support", viewModel.isRoleSupport)
        bundle.putBoolean("is_role_enable", viewModel.isRoleEnable)
        bundle.putBoolean("is_show_team", viewModel.isShowTeam)
        bundle.putBoolean("is_create_edit", true)
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderFeed)))
        if (isFileRequest || isForm) {
            // exclude the existing assignees from the picker
            val existIds = adapter.assignees.map { stepWrapper ->
                if (stepWrapper.assignee is BinderMember) (stepWrapper.assignee as BinderMember).memberId else stepWrapper.assignee!!.userId
            }
            // Binder members are identified by memberId and other assignees by userId, which the
            // !! requires to be non-null.
            bundle.putStringArrayList("arg_exist_user_ids", ArrayList(existIds))
        }
        intent.putExtras(bundle)
        return intent
    }

    companion object {
        private val TAG = "ActionMultipleAssigneesFragment"

        /**
         * Also used as the back stack tag when the reviewer screen is added.
         */
        val logTag: String
            get() = TAG

        /**
         * Compares against localized labels, so it must receive exactly one of the option strings.
         * Any other text yields ALL.
         */
        fun parseOption(text: String): CompletionRule {
            return when (text) {
                AppContext.getString(R.string.Any_of_the_above) -> CompletionRule.ANYONE
                AppContext.getString(R.string.Majority_of_the_above) -> CompletionRule.MAJORITY
                else -> CompletionRule.ALL
            }
        }

        /**
         * This is the inverse of parseOption; any rule other than ANYONE or MAJORITY is shown as
         * All.
         */
        fun optionLabel(option: CompletionRule): String {
            val label = when (option) {
                CompletionRule.ANYONE -> AppContext.getString(R.string.Any_of_the_above)
                CompletionRule.MAJORITY -> AppContext.getString(R.string.Majority_of_the_above)
                else -> AppContext.getString(R.string.All_of_the_above)
            }
            return label!!
        }

        /**
         * Any mode other than PARALLEL counts as sequential. Saving through toAssigneeOrder
         * therefore turns such a mode into SEQUENTIAL.
         */
        fun isSequentialOrder(order: ExecutionMode): Boolean {
            return order != ExecutionMode.PARALLEL
        }

        fun toAssigneeOrder(sequential: Boolean): ExecutionMode {
            return if (sequential) ExecutionMode.SEQUENTIAL else ExecutionMode.PARALLEL
        }

        /**
         * The class name stored in the arguments must name the class under which the activity's
         * ViewModelProvider holds this instance, or onCreate gets a different one after
         * re-creation.
         */
        fun newInstance(viewModel: ActionViewModel<*>): ActionMultipleAssigneesFragment {
            val fragment = ActionMultipleAssigneesFragment()
            fragment.viewModel = viewModel
            fragment.arguments = Bundle().apply { putString("viewModelClass", viewModel.javaClass.name) }
            return fragment
        }
    }
}
