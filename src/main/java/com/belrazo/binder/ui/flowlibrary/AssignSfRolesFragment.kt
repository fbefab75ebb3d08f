/*
 * Builds the screen of a flow-creation wizard where each step's roles get a user or team and extra
 * participants are added. The activity-scoped CreateFlowViewModel supplies the steps.
 * SfStepAdapter shows a header row followed by one row per step. Each step row nests a
 * ConcatAdapter whose parts are wired through a per-step StepAdapterManager. Clicking a role row
 * or the add button stores that step's manager in the fragment's stepManager, then launches a
 * picker. The picker's result is applied through whichever manager was stored, so the result
 * always lands in the step that started the pick.
 */
package com.belrazo.binder.ui.flowlibrary

import parcel.ParcelUtil
import app.account.AccountProvider
import base.BaseFragment
import app.interactor.AppSession
import app.color.ThemeColors
import app.model2.User
import app.model2.UserTeam
import evreza.EvreZaRole
import app.evreza.EvreZaStepData
import evreza.StepValidator
import app.util2.DisplayNameUtils
import ddr.DdrUtil
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.divider.MaterialDivider
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import contacts2.ContactListAdapter
import contact.ContactInfo
import flow.ui.CreateFlowViewModel
import flow.ui.LoadState
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class AssignSfRolesFragment : BaseFragment() {

    private val TAG = "AssignSFRolesFragment"
    /**
     * Outer list of steps; its position 0 is the header, so step i sits at position i + 1.
     */
    private lateinit var sfRecyclerView: RecyclerView
    private lateinit var sfAdapter: SfStepAdapter
    /**
     * Kept so updateNextMenu can reach the custom action view after the menu is built.
     */
    private var nextMenuItem: MenuItem? = null
    private lateinit var viewModel: CreateFlowViewModel
    /**
     * The manager of the step whose role row or add button was clicked last. Both launcher
     * callbacks and collectInitialMembers act on it, so it must be set before a picker is
     * launched.
     */
    private var stepManager: StepAdapterManager? = null

    /**
     * Result of the single-user picker for one role. The handler reads role_name back from the
     * returned intent to learn which role to fill; results other than RESULT_OK are ignored.
     */
    private val selectUserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val contactInfo = result.data!!.getParcelableExtra<ContactInfo<*>>("arg_contact_info")
            val roleName = result.data?.getStringExtra("role_name")
            handleSelectedUser(roleName, contactInfo!!)
        }
    }
    /**
     * Result of the invite picker. On success it appends the chosen contacts to the current step's
     * extra participants.
     */
    private val inviteLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val contacts: ArrayList<ContactInfo<*>>? =
                if (Build.VERSION.SDK_INT >= 33) {
                    result.data?.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
                } else {
                    result.data?.getParcelableArrayListExtra("contacts")
                }
            handleSelectedContacts(contacts)
        }
    }

    // Collect all existing members in this step
    private fun collectInitialMembers(excludeRoleName: String?): ArrayList<Parcelable> {
        val result = ArrayList<Parcelable>()
        // The list always starts with an entry built from a blank User, ahead of any real
        // contacts.
        result.add(ParcelUtil.wrap(UserObjectVO.from(User())))
        // Adds the extra participants already shown for the current step.
        val contacts = stepManager?.contactAdapter?.getContacts()
        if (contacts != null) {
            for (ei in contacts) {
                when (val obj = ei.obj) {
                    is User -> result.add(ParcelUtil.wrap(UserObjectVO.from(obj)))
                    is UserTeam -> result.add(ParcelUtil.wrap(UserTeamVO.from(obj)))
                }
            }
        }
        // Adds each role's current assignee, except the role named excludeRoleName. selectUser
        // passes its own role, so the user being replaced is left out. performAddViewers passes
        // null, which skips no role whose id is set.
        stepManager?.sfStepData?.data?.roles?.let { roles ->
            for (role in roles) {
                if (role.roleId == excludeRoleName) continue
                when (val obj = role.assignee?.obj) {
                    is User -> result.add(ParcelUtil.wrap(UserObjectVO.from(obj)))
                    is UserTeam -> result.add(ParcelUtil.wrap(UserTeamVO.from(obj)))
                }
            }
        }

        return result
    }

    /**
     * A null list leaves everything untouched. Otherwise the step's ConcatAdapter ends up as
     * roles, add button, contacts, footer.
     */
    private fun handleSelectedContacts(selectedEPs: List<ContactInfo<*>>?) {
        Log.d(TAG, "handleSelectEPs: ")
        if (selectedEPs != null) {
            stepManager?.let { manager ->
                //Remove the empty placeholder view; Add the selected contacts
                manager.footerAdapter?.let { manager.concatAdapter.removeAdapter(it) }
                manager.sfStepData.extraParticipants.addAll(selectedEPs)
                manager.contactAdapter?.let { adapter ->
                    //Insert the selected EP adapter
                    manager.concatAdapter.addAdapter(manager.concatAdapter.adapters.size - 1, adapter)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * A null roleName changes nothing.
     */
    private fun handleSelectedUser(roleName: String?, selectedUsers: ContactInfo<*>) {
        Log.d(TAG, "handleSelectUser: roleName=$roleName, selectedUsers=$selectedUsers")
        roleName?.let {
            // Require email address here if user selected is not team and the role is required.
            if (stepManager?.isRoleRequired(roleName) == true
                && selectedUsers.obj is User
                && TextUtils.isEmpty(selectedUsers.getEmail())
            ) {
                AndroidUtils.showInfoAlert(requireContext())
            } else {
                // Assign it to the current role.
                stepManager?.assignUser(roleName, selectedUsers)
            }
        }
    }

    /**
     * Opens the invite picker for extra participants of the current step, seeded with the contacts
     * and assignees it already has.
     */
    private fun performAddViewers() {
        Log.d(TAG, "performAddViewers: ")
        val context: Context? = context

        // Already-selected participants of this step
        val existingContacts = stepManager?.contactAdapter?.getContacts()
        val intent: Intent =
            InviteActivity.createIntentWithContactsAndType(
                context,
                existingContacts,
                30
            )

        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)

        // Passing null keeps every role's assignee in the initial members.
        val initial = collectInitialMembers(null)
        if (!initial.isEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initial)
        }

        inviteLauncher.launch(intent)
    }

    /**
     * Validation runs in order: first a role still empty, then any invalid step, and only when
     * both pass does the wizard advance.
     */
    private fun goToNextStep() {
        val index = StepValidator.indexOfEmptyRole(viewModel.teamDataList)
        if (index != -1) {
            // The + 1 skips the header row at position 0 of sfRecyclerView.
            sfRecyclerView.scrollToPosition(index + 1)
            return
        }

        if (StepValidator.hasInvalidStep(viewModel.teamDataList)) {
            AndroidUtils.showGenericError(requireContext())
            return
        }
        // Added on top of this fragment with a back-stack entry, so pressing back returns to this
        // screen with its state kept.
        val assignRolesFragment: Fragment = AddDetailsFragment.newInstance()
        parentFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container_view, assignRolesFragment, "add_basic_info")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the single-user picker for one role. The flags sent depend on that role's prepare and
     * limited settings, read through the current stepManager.
     */
    private fun selectUser(roleName: String) {
        Log.d(TAG, "selectUser: name=$roleName")

        val context = requireContext()
        val intent = SelectUserActivity.newIntent(context, 31, 15)
        intent.putExtra("role_name", roleName)
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)
        // If stepManager is null, these three extras are stored as null.
        intent.putExtra("arg_is_select_prepare_role", stepManager?.isPrepareRole(roleName))

        intent.putExtra("arg_role_can_assign_to_team", stepManager?.isRoleAssignable(roleName))
        intent.putExtra("contact_can_select_type", stepManager?.getContactSelectType(roleName))

        // Excludes the role being edited, so its present assignee is not listed as already chosen.
        val initial = collectInitialMembers(roleName)
        if (!initial.isEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initial)
        }

        selectUserLauncher.launch(intent)
    }

    /**
     * Toggles the custom action view rather than the MenuItem itself, because the visible button
     * is the ActionTextView.
     */
    private fun updateNextMenu(enable: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enable")
        nextMenuItem?.actionView?.let { it.isEnabled = enable }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops repeated calls from adding a second Next item.
        menu.clear()
        nextMenuItem = menu.add(3, MENU_ITEM_ID_NEXT, 0, R.string.Next)
        nextMenuItem?.let { item ->
            val actionTextView = ActionTextView(requireContext())
            actionTextView.setText(getString(R.string.Next))
            // Once an item has an actionView, taps reach this listener rather than
            // onOptionsItemSelected.
            actionTextView.setOnClickListener {
                goToNextStep()
            }
            item.actionView = actionTextView
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateNextMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stored in the base class's rootView before being returned.
        rootView = inflater.inflate(R.layout.fragment_assign_sf_roles, container, false)
        return rootView!!
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // goToNextStep runs from here only for an item in group 0 whose id is MENU_ITEM_ID_NEXT.
        // Every branch returns the superclass result.
        return when (item.groupId) {
            0 -> {
                if (item.itemId == MENU_ITEM_ID_NEXT) {
                    goToNextStep()
                }
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // Scoped to the activity, so every fragment of the flow shares the same step data.
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        sfRecyclerView = view.findViewById(R.id.rv_sf)
        viewModel.loadStatusLiveData.observe(
            viewLifecycleOwner, this::onDataLoaded
        )
        // Starts loading; onDataLoaded reacts to each state the LiveData posts.
        viewModel.initSFStepData()
    }

    /**
     * INIT shows the spinner. Any other state hides it and builds a fresh SfStepAdapter, which
     * takes viewModel.teamDataList at that moment.
     */
    private fun onDataLoaded(state: LoadState) {
        if (state == LoadState.INIT) {
            showLoading()
        } else {
            hideLoading()

            sfAdapter = SfStepAdapter()
            sfRecyclerView.layoutManager =
                LinearLayoutManager(sfRecyclerView.context)
            sfRecyclerView.adapter = sfAdapter
        }
    }

    /**
     * Ties one step's data to the adapters inside its nested ConcatAdapter. The three adapter
     * references are filled in by bindStep after the manager is built.
     */
    inner class StepAdapterManager(
        val sfStepData: EvreZaStepData,
        val concatAdapter: ConcatAdapter
    ) {
        var roleAdapter: SfStepAdapter.RoleListAdapter? = null
        var contactAdapter: SfStepAdapter.SelectedContactsAdapter? = null
        var footerAdapter: SfStepAdapter.SingleItemAdapter? = null

        /**
         * Looks roles up by roleId and returns the first match, or null if none matches.
         */
        private fun findRole(roleName: String?): EvreZaRole? =
            sfStepData.data.roles.firstOrNull { role -> role.roleId == roleName }

        /**
         * Does nothing to the data when the role is missing, but still refreshes the whole role
         * list.
         */
        fun assignUser(roleName: String, user: ContactInfo<*>) {
            findRole(roleName)?.let { role ->
                role.assignUser(user)
                role.isPendingChange = false
            }
            roleAdapter?.notifyDataSetChanged()
        }

        /**
         * Worked example with 15: for a non-prepare role that is not assignable, 15 and not 0xc
         * gives 3. A prepare role that is not assignable gives 5 and not 0xc = 1. An assignable
         * prepare role keeps 5.
         */
        fun getContactSelectType(roleName: String): Int {
            // Bit flags of the contact kinds the picker may offer
            var type = 15
            if (isPrepareRole(roleName)) {
                type = 5
            }
            if (!isRoleAssignable(roleName)) {
                type = type and 0xc.inv()
            }
            return type
        }
        
        /**
         * True only when the role exists and isLimited is false; a missing role counts as not
         * assignable.
         */
        fun isRoleAssignable(roleName: String): Boolean =
            findRole(roleName)?.isLimited == false

        /**
         * A missing role counts as not required. isPrepareRole below follows the same rule.
         */
        fun isRoleRequired(roleName: String): Boolean =
            findRole(roleName)?.isRequired == true

        fun isPrepareRole(roleName: String): Boolean =
            findRole(roleName)?.isPrepare == true

        /**
         * Unassigns the role by passing null, then refreshes the list so the row shows its
         * unassigned state.
         */
        fun clearRole(roleName: String?) {
            findRole(roleName)?.let { role ->
                role.assignUser(null)
                role.isPendingChange = false
            }
            roleAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Header at position 0, then one row per step. steps refers to the list the view model held
     * when this adapter was built.
     */
    inner class SfStepAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val steps: List<EvreZaStepData> = viewModel.teamDataList

        /**
         * The + 1 is the header row.
         */
        override fun getItemCount(): Int = steps.size + 1

        override fun getItemViewType(position: Int): Int {
            // TYPE_HEADER is 1, which differs from the 0 the base adapter returns for every other
            // position.
            return if (position == 0) TYPE_HEADER else super.getItemViewType(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_HEADER) {
                HeaderViewHolder(
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.item_step_header, parent, false
                    )
                )
            } else {
                StepViewHolder(
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.item_flow_step, parent, false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is StepViewHolder) {
                // position - 1 maps past the header. The last step is at position steps.size, and
                // that is the only step whose divider is hidden.
                holder.bindStep(steps[position - 1], position == steps.size)
            }
        }

        inner class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cover: MXCoverView = itemView.findViewById(R.id.cover)
            private val stepText: FlexibleRichTextView = itemView.findViewById(R.id.title)
            private val rolesRecycler: RecyclerView = itemView.findViewById(R.id.rv_sf_template_roles)
            private val stepDivider: MaterialDivider = itemView.findViewById(R.id.sf_divider)
            /**
             * One ConcatAdapter per holder, reused across binds; bindStep empties and refills it
             * each time.
             */
            private val rolesAdapter = ConcatAdapter()

            init {
                stepText.maxLines = 2
                stepText.ellipsize = TextUtils.TruncateAt.END
                rolesRecycler.layoutManager = LinearLayoutManager(requireContext())
                rolesRecycler.adapter = rolesAdapter
            }

            /**
             * Rebinding a recycled holder first creates a new manager and a clean ConcatAdapter.
             * The adapters are then added in a fixed order: roles, add button, contacts or
             * placeholder, footer. handleSelectedContacts and onContactRemoved both insert at size
             * - 1, which relies on FooterAdapter being last.
             */
            fun bindStep(sfStepData: EvreZaStepData, lastOne: Boolean) {
                val coverPath = sfStepData.data.coverPath
                ParticipantViewBinder.showUriCover(
                    cover,
                    if (coverPath.isNullOrEmpty()) null else Uri.parse(
                        "https://" + AccountProvider.current().domain
                                + sfStepData.data.coverPath
                    )
                )
                stepDivider.visibility = if (lastOne) View.GONE else View.VISIBLE
                // Substitutes the variables in the step text, using the current user's external
                // flag, the board's workflow and three theme colors.
                stepText.text = DdrUtil.replaceVariables(
                    sfStepData.data.content,
                    AppSession.getInstance()
                        .currentUser.isExternal, viewModel.board?.workflow!!,
                    null,
                    ThemeColors.getViewColor(stepText, R.attr.colorDdrPrimary),
                    ThemeColors.getViewColor(stepText, R.attr.colorDdrSecondary),
                    ThemeColors.getViewColor(stepText, R.attr.colorDdrTertiary)
                )
                val manager = StepAdapterManager(
                    sfStepData,
                    rolesAdapter
                )
                // toList copies the list first, so removing adapters does not change the list
                // being iterated.
                rolesAdapter.adapters.toList().forEach { rolesAdapter.removeAdapter(it) }
                val roleAdapter = RoleListAdapter(manager).also { manager.roleAdapter = it }
                rolesAdapter.addAdapter(roleAdapter)
                // Despite its name, footerAdapter holds the placeholder SingleItemAdapter shown
                // when there are no extra participants, not FooterAdapter.
                val footerAdapter = SingleItemAdapter().also { manager.footerAdapter = it }
                val contactAdapter =
                    SelectedContactsAdapter(
                        requireContext(),
                        sfStepData.extraParticipants
                    ).apply {
                        manager.contactAdapter = this
                        setListener(object : ContactListAdapter.ContactActionListener {
                            override fun onMembersSelected(mDatas: MutableList<ContactInfo<Any?>?>?) {}

                            // When the last contact is removed, the placeholder goes back in just
                            // before the footer, restoring the empty layout.
                            override fun onContactRemoved(contactInfo: ContactInfo<*>?) {
                                if (itemCount <= 0) {
                                    //Insert footer adapter before the last one.
                                    rolesAdapter.addAdapter(
                                        rolesAdapter.adapters.size - 1,
                                        footerAdapter
                                    )
                                }
                            }
                        })
                    }

                rolesAdapter.addAdapter(AddRoleButtonAdapter(manager))
                // The placeholder and the contact list are never shown together.
                if (contactAdapter.itemCount > 0) {
                    rolesAdapter.addAdapter(contactAdapter)
                    rolesAdapter.addAdapter(FooterAdapter())
                } else {
                    rolesAdapter.addAdapter(footerAdapter)
                    rolesAdapter.addAdapter(FooterAdapter())
                }
            }
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * Renders one row per role of the step, reading the roles list through stepManager on
         * every bind.
         */
        inner class RoleListAdapter(val stepManager: StepAdapterManager) : RecyclerView.Adapter<RoleListAdapter.RoleViewHolder>() {
            override fun getItemCount(): Int {
                return stepManager.sfStepData.data.roles.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
                return RoleViewHolder(
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.item_flow_sf_role, parent, false
                    )
                )
            }

            override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
                holder.bindRole(position)

            }

            inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                private val roleNameView: AppCompatTextView = itemView.findViewById(R.id.tv_role_name)
                private val layoutSelect = itemView.findViewById<View>(R.id.layout_select)
                private val userNameView = itemView.findViewById<TextView>(R.id.tv_user_name)
                private val removeIcon = itemView.findViewById<ImageView>(R.id.iv_remove)
                private val teamIndicator: View = itemView.findViewById(R.id.team_indicator)
                private val external_badge: View = itemView.findViewById(R.id.iv_external_badge)
                private val errorLayout: MaterialCardView = itemView.findViewById(R.id.error_layout)
                private val errorMsgView: AppCompatTextView = itemView.findViewById(R.id.tv_error_msg)
                private var divider: View = itemView.findViewById(R.id.divider)
                init {
                    // Set once per holder. The role id is read from the view's tag at click time,
                    // so a recycled holder opens the picker for the role it currently shows.
                    layoutSelect.setOnClickListener { view: View ->
                        this@AssignSfRolesFragment.stepManager = this@RoleListAdapter.stepManager
                        selectUser(view.tag as String)
                    }
                }

                /**
                 * Three assignee cases are handled: a team, a single user, or nobody assigned. The
                 * row is then styled as error or normal according to getRoleErrorText.
                 */
                fun bindRole(position: Int, showDivider: Boolean = true) {
                    val role = stepManager.sfStepData.data.roles[position]
                    layoutSelect.tag = role.roleId
                    when (val assignee = role.assignee?.obj) {
                        is UserTeam -> {
                            userNameView.text = assignee.groupName
                            external_badge.isVisible = assignee.isAcdType
                            teamIndicator.visibility = View.VISIBLE
                            // Only team assignees show this indicator; tapping it opens the team's
                            // member list.
                            teamIndicator.setOnClickListener {
                                startActivity(
                                    TeamMemberListActivity.createIntent(
                                        requireContext(),
                                        assignee
                                    )
                                )
                            }
                            removeIcon.visibility = View.VISIBLE
                            removeIcon.setOnClickListener {
                                stepManager.clearRole(role.roleId)
                            }
                        }
                        is User -> {
                            userNameView.text = DisplayNameUtils.getFullName(assignee)
                            external_badge.isVisible = assignee.isExternal
                            teamIndicator.visibility = View.GONE
                            removeIcon.visibility = View.VISIBLE
                            removeIcon.setOnClickListener {
                                stepManager.clearRole(role.roleId)
                            }
                        }
                        null -> {
                            userNameView.text = getString(R.string.EvreZa_SelectUserOrTeam)
                            external_badge.visibility = View.GONE
                            teamIndicator.visibility = View.GONE
                            removeIcon.visibility = View.GONE
                        }
                    }
                    // The text style depends on whether anyone is assigned; the error branch below
                    // may override the color afterwards.
                    TextViewCompat.setTextAppearance(
                        userNameView,
                        if (role.assignee?.obj != null) R.style.TextAppearance_SfRoleAssignee else R.style.TextAppearance_SfRoleUnassigned
                    )

                    roleNameView.text = role.label
                    val errorText = getRoleErrorText(role)
                    val background = layoutSelect.background
                    // These casts require layout_select and team_indicator to use GradientDrawable
                    // backgrounds; any other drawable type throws ClassCastException.
                    val bg = background as GradientDrawable
                    val iconBackground = teamIndicator.background
                    val iconBg = iconBackground as GradientDrawable
                    if (TextUtils.isEmpty(errorText)) {
                        // Records on the role whether its error is currently displayed.
                        role.setErrorShown(false)
                        errorLayout.isVisible = false
                        teamIndicator.setEnabled(true)
                        bg.setColor(
                            ThemeColors.getViewColor(
                                layoutSelect, R.attr.colorRoleSelectBackground
                            )
                        )
                        iconBg.setColor(
                            ThemeColors.getViewColor(
                                teamIndicator,
                                R.attr.colorRoleSelectBackground
                            )
                        )
                        userNameView.setTextColor(
                            ThemeColors.getViewColor(
                                userNameView,
                                R.attr.colorRoleAssigneeText
                            )
                        )
                    } else {
                        role.setErrorShown(true)
                        errorLayout.isVisible = true
                        errorMsgView.text = errorText
                        bg.setColor(Color.parseColor("#1F1F1F1F"))
                        iconBg.setColor(Color.parseColor("#1F1F1F1F"))
                        teamIndicator.setEnabled(false)
                        userNameView.setTextColor(
                            ThemeColors.getViewColor(
                                userNameView,
                                R.attr.colorRoleAssigneeErrorText
                            )
                        )
                    }
                    divider.isVisible = showDivider
                }
            }
        }

        /**
         * Returns null when the role has no assignee or the assignment is valid. Otherwise it
         * returns the first matching message, so the order of the checks decides which one wins.
         */
        private fun getRoleErrorText(variable: EvreZaRole): String? {
            val role = variable
            when (val assignee = role.assignee?.obj) {
                null -> return null
                is UserTeam -> {
                    val isAcd = assignee.isAcdType
                    return when {
                        // Example: a team on a role that is both limited and prepare gets this
                        // message whatever its ACD flag. An ACD team on a prepare-only role falls
                        // through to the next case.
                        role.isLimited && role.isPrepare ->
                            getString(R.string.External_shadow_prepare_limit_acd_error)
                        role.isPrepare && isAcd ->
                            getString(R.string.External_shadow_prepare_team_assign_error)
                        // Limited only: the message depends on whether the team is ACD.
                        role.isLimited -> {
                            if (isAcd)
                                getString(R.string.External_shadow_ACD_limit_error)
                            else
                                getString(R.string.External_shadow_Host_limit_error)
                        }
                        else -> null
                    }
                }
                is User -> {
                    val isExternal = assignee.isExternal
                    return when {
                        // An external user on a prepare role is caught before the email check, so
                        // it gets this message even if the email is also blank.
                        role.isPrepare && isExternal ->
                            getString(R.string.External_shadow_prepare_team_assign_error)
                        role.isRequired && TextUtils.isEmpty(assignee.email) ->
                            getString(R.string.EvreZa_Email_Required)
                        else -> null
                    }
                }
                else -> return null
            }
        }

        /**
         * A fixed one-row end cap for each step's nested list. It reuses HeaderViewHolder as a
         * plain holder because nothing is bound.
         */
        inner class FooterAdapter : RecyclerView.Adapter<HeaderViewHolder>() {
            override fun getItemCount(): Int {
                return 1
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): HeaderViewHolder {
                return HeaderViewHolder(
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.item_flow_step_footer, parent, false
                    )
                )
            }

            override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
            }

        }

        /**
         * The one-row placeholder shown while a step has no extra participants.
         */
        inner class SingleItemAdapter : RecyclerView.Adapter<HeaderViewHolder>() {
            override fun getItemCount(): Int {
                return 1
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): HeaderViewHolder {
                return HeaderViewHolder(
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.item_flow_sf_single, parent, false
                    )
                )
            }

            override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
            }

        }

        /**
         * The one-row Add button. It is wired once when created and starts the invite picker for
         * its own step.
         */
        inner class AddRoleButtonAdapter(val stepManager: StepAdapterManager) : RecyclerView.Adapter<HeaderViewHolder>() {
            override fun getItemCount(): Int {
                return 1
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): HeaderViewHolder {
                return HeaderViewHolder(
                    LayoutInflater.from(requireContext()).inflate(
                        R.layout.item_flow_sf_add, parent, false
                    ).apply {
                        findViewById<Button>(R.id.button_add).setOnClickListener {
                            // Points the fragment at this step before the picker opens, so
                            // inviteLauncher's result lands here.
                            this@AssignSfRolesFragment.stepManager = this@AddRoleButtonAdapter.stepManager
                            performAddViewers()
                        }
                    }
                )
            }

            override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
            }

        }

        /**
         * Lists a step's extra participants with item interaction turned off.
         */
        inner class SelectedContactsAdapter(
            context: Context,
            data: List<ContactInfo<*>>
        ) :
            ContactListAdapter(context, data) {
            init {
                setItemsEnabled(false)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return ContactHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.item_contact_list, parent, false
                    ),
                    true,
                    true
                )
            }

            override fun getItemCount(): Int {
                // A null contacts list counts as empty, which is what drives the placeholder logic
                // in bindStep.
                return this.contacts?.size ?: 0
            }

            override fun onBindViewHolder(
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                val info = this.contacts[position]
                if (holder is ContactHolder) {
                    // The last argument is false only for the final row.
                    holder.bindContact(info, position, position != itemCount - 1)
                }
            }

        }
    }

    companion object {
        /**
         * Id of the Next menu item, matched in onOptionsItemSelected.
         */
        private const val MENU_ITEM_ID_NEXT = 1000
        /**
         * View type of the header row; it must differ from the default 0 used for step rows.
         */
        private const val TYPE_HEADER = 1

        fun newInstance(): Fragment {
            val fragment: Fragment = AssignSfRolesFragment()
            return fragment
        }
    }
}
