/*
 * Shows a list of users from the activity-shared ClientGroupProfileViewModel in a RecyclerView and
 * lets the viewer chat with, meet or remove them. The "key_is_manager" argument picks the list:
 * true shows viewModel.members under the manager title, false shows viewModel.managers under the
 * member title. onCreate obtains the view model, then onViewCreated builds the toolbar and views,
 * registers the menu provider and LiveData observers, and reloads the adapter. Three status
 * LiveData (loadStatus, removeStatus, membersStatus) drive progress, titles and reloads.
 * Long-pressing a row loads the conversation state before opening a popup menu, and open hook
 * methods let subclasses turn removal, profile opening and menus on or off.
 */
package app.clientgroup

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import base.BaseFragment
import core.AppContext
import resource.Resource
import resource.Resource.ResourceStatus
import app.res.FeatureFlags
import app.meet.MeetRunner
import parcel.ParcelUtil
import app.interactor.AppSession
import app.workspace.MepCoreManager
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import app.call.util.SessionUtils
import app.util2.DisplayNameUtils
import app.util2.ToastUtil
import app.model2.User
import kotlinx.coroutines.launch

/**
 * Open so subclasses can override the hook methods; the lateinit view fields are set in
 * setupToolbar and setupViews, so only viewModel may be read before onViewCreated.
 */
open class ClientGroupMemberListFragment : BaseFragment() {
    lateinit var adapter: ConcatAdapter
    lateinit var memberAdapter: MemberAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var viewModel: ClientGroupProfileViewModel
    lateinit var toolbar: MaterialToolbar
    /**
     * Assigned only inside onCreateMenu, so it stays uninitialized when the menu provider is never
     * added (manager mode or no manage rights).
     */
    lateinit var editItem: MenuItem
    /**
     * Shown in place of the list when the selected list is empty after loading.
     */
    protected lateinit var mEmptyView: View

    /**
     * Registers the edit menu and the membersStatus observer only in non-manager mode and only
     * when viewModel.canManageMembers() is true; otherwise nothing is registered.
     */
    open fun setupMenuProvider() {
        if (!isManager()) {
            if (viewModel.canManageMembers()) {
                requireActivity().apply {
                    // Tied to viewLifecycleOwner with state RESUMED, so the edit item is present
                    // only while this fragment's view is resumed and is removed with the view.
                    addMenuProvider(object : MenuProvider {
                        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                            // Handle the menu selection
                            if (menuItem.itemId == ViewIds2.menu_item_edit) {
                                // Looks up an existing EditClientFragment by tag before creating
                                // one and adds it only if not already added, so repeated taps
                                // don't stack copies; the lookup tag and the add tag must stay the
                                // same string.
                                var fragment =
                                    parentFragmentManager.findFragmentByTag("EditClientFragment")
                                if (fragment == null) {
                                    fragment = EditClientFragment.newInstance()
                                }
                                // Hands this fragment's own arguments on, such as key_is_manager
                                // and key_can_open_client_profile.
                                fragment.arguments = arguments
                                if (!fragment.isAdded) {
                                    parentFragmentManager.beginTransaction()
                                        .add(ViewIds2.fragment_container, fragment, "EditClientFragment")
                                        .addToBackStack(null)
                                        .commit()
                                }
                            }
                            // Return true to consume the event
                            return true
                        }

                        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                            menuInflater.inflate(MenuRes.menu_edit_client, menu)
                            editItem = menu.findItem(ViewIds2.menu_item_edit)
                        }
                    }, viewLifecycleOwner, Lifecycle.State.RESUMED)
                }
                // LiveData replays its latest value to a new observer, so resetting to IDLE first
                // keeps an earlier COMPLETED from firing the success toast and reload as soon as
                // this observer starts.
                viewModel.membersStatus.setValue(Resource(ResourceStatus.IDLE))
                viewModel.membersStatus
                    .observe(viewLifecycleOwner,
                        { resource ->
                            when (resource.status) {
                                ResourceStatus.REQUESTING -> {
                                    super.showProgress()
                                }

                                // After an edit completes the title is recounted from managers
                                // (the list shown in this mode), the adapter reloads and a success
                                // toast appears.
                                ResourceStatus.COMPLETED -> {
                                    // rename title
                                    toolbar.setTitle(getString(StringRes.member_list_title, viewModel.managers.size))
                                    memberAdapter.reloadMembers()
                                    // The view can already be gone when the result arrives; the
                                    // toast is then skipped.
                                    view?.let { v ->
                                        ToastUtil.make(v, getString(StringRes.update_success), Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                    super.hideProgress()
                                }

                                // A failed update only hides progress, with no alert, unlike a
                                // failed removal.
                                ResourceStatus.FAILED -> {
                                    super.hideProgress()
                                }

                                else -> {
                                    // IDLE and any other status are only logged.
                                    Log.d("LOG_TAG", "onViewCreated: handle ${resource.status}")
                                }
                            }
                        })
            }
        }
    }

    open fun canOpenClientProfile(): Boolean {
        // False both when the flag is absent and when the fragment has no arguments at all.
        return arguments?.getBoolean("key_can_open_client_profile", false) ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Scoped to the activity, so every fragment of that activity shares the same view model,
        // its lists and its status LiveData.
        val activityVM = ViewModelProvider(activity)
        viewModel = activityVM.get(ClientGroupProfileViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_client_group_member_list, container, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: setupToolbar assigns toolbar and setupViews creates memberAdapter, and
        // both the reload below and every observer callback use them.
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        setupViews(view)
        // Fills the list from whatever the view model already holds, without waiting for
        // loadStatus.
        memberAdapter.reloadMembers()
        // Subclasses returning false get no removal feedback; the same flag also decides whether
        // rows open the member menu on long press.
        if (isRemoveObservable()) {
            viewModel.removeStatus.observe(viewLifecycleOwner,
                { resource ->
                    when (resource.status) {
                        ResourceStatus.REQUESTING -> {
                            super.showProgress()
                        }
                        // The title count uses the same list the adapter shows: members in manager
                        // mode, managers otherwise.
                        ResourceStatus.COMPLETED -> {
                            super.hideProgress()
                            if (isManager()) {
                                // rename title
                                toolbar.setTitle(getString(StringRes.manager_list_title, viewModel.members.size))
                            } else {
                                // rename title
                                toolbar.setTitle(getString(StringRes.member_list_title, viewModel.managers.size))
                            }
                            memberAdapter.reloadMembers()
                        }
                        ResourceStatus.FAILED -> {
                            super.hideProgress()
                            // A failed removal shows an error alert as well as hiding progress.
                            AndroidUtils.showErrorAlertWithCallback(requireContext(), null)
                        }
                        else -> {
                            Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${resource.status}")
                        }
                    }
                })
        }
    }

    /**
     * Installs the toolbar as the action bar only when the host is an AppCompatActivity; the title
     * and back navigation are set in every case.
     */
    open fun setupToolbar(view: View) {
        toolbar = view.findViewById(ViewIds2.toolbar)

        (requireActivity() as? AppCompatActivity)?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // For example, in manager mode with 3 users in viewModel.members, manager_list_title is
        // formatted with 3.
        if (isManager()) {
            toolbar.setTitle(getString(StringRes.manager_list_title, viewModel.members.size))
        } else {
            toolbar.setTitle(getString(StringRes.member_list_title, viewModel.managers.size))
        }

        toolbar.setNavigationOnClickListener {
            // The toolbar's up arrow just forwards to the activity's back handling.
            requireActivity().onBackPressed()
        }
    }

    /**
     * memberAdapter is created before setupMenuProvider and observeMembers because their callbacks
     * reload it.
     */
    open fun setupViews(view: View) {
        mEmptyView = view.findViewById(ViewIds2.layout_empty)
        val emptyTextView = view.findViewById<TextView>(ViewIds2.tv_empty)
        emptyTextView.setText(getString(StringRes.no_members))

        recyclerView = view.findViewById(ViewIds2.recycler_client_group_members)
        val context = requireContext()
        recyclerView.layoutManager = LinearLayoutManager(context)

        memberAdapter = MemberAdapter()
        // The ConcatAdapter wraps only memberAdapter; the wrapper is kept in adapter and installed
        // on the list.
        adapter = ConcatAdapter(memberAdapter).also {
            recyclerView.adapter = it
        }

        setupMenuProvider()
        observeMembers()
    }

    open fun canRemoveMembers(): Boolean {
        // The base fragment never shows the per-row remove button; a subclass returning true makes
        // each row's button call removeMember.
        return false
    }

    open fun isRemoveObservable(): Boolean {
        // Also passed to each row as showMenu, enabling the long-press member menu.
        return true
    }

    open fun isManager(): Boolean {
        // Defaults to false, which selects non-manager mode and the managers list.
        return arguments?.getBoolean("key_is_manager", false) ?: false
    }

    @SuppressLint("NotifyDataSetChanged")
    open fun observeMembers() {
        viewModel.loadStatus.observe(viewLifecycleOwner,
            { resource ->

                when (resource.status) {
                    ResourceStatus.COMPLETED -> {
                        // rename title
                        if (isManager()) {
                            toolbar.setTitle(getString(StringRes.manager_list_title, viewModel.members.size))
                        } else {
                            toolbar.setTitle(getString(StringRes.member_list_title, viewModel.managers.size))
                        }
                        // Picks the same list the adapter loads; when it is empty the list is
                        // hidden and the empty view shown, and no reload is done.
                        if ((if (isManager()) viewModel.members else viewModel.managers).isEmpty()) {
                            recyclerView.visibility = View.GONE
                            mEmptyView.visibility = View.VISIBLE
                        } else {
                            recyclerView.visibility = View.VISIBLE
                            mEmptyView.visibility = View.GONE
                            memberAdapter.reloadMembers()
                        }
                        super.hideProgress()
                    }

                    else -> {
                        Log.d("LOG_TAG", "onViewCreated: handle ${resource.status}")
                    }
                }
            })

    }

    /**
     * Item ids 0 chat, 1 meet and 2 remove must match the branches of the click listener below.
     * Chat and meet need canEditMember; chat also needs canChat from awaitConversation, and meet
     * needs canCallUser. Remove needs canManageMembers and a removable member, so the menu can end
     * up with no items.
     */
    private fun showMemberMenu(view: View, groupMember: User, canChat: Boolean) {
        // creating a popup menu
        val popup = PopupMenu(view.context, view)
        popup.gravity = Gravity.END
        val menu = popup.menu
        if (viewModel.canEditMember(groupMember)) {
            if (canChat) {
                menu.add(0, 0, 0, StringRes.chat)
            }
            if (viewModel.canCallUser(groupMember)) {
                menu.add(0, 1, 0, StringRes.meet)
            }
        }
        if (viewModel.canManageMembers() && groupMember.isRemovable()) {
            menu.add(0, 2, 0, StringRes.remove)
        }

        // registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> {
                    viewModel.startChat(groupMember)
                }

                1 -> {
                    //Meet here
                    if (MeetManager.isInMeet()) {
                        MeetRunner.getInstance().bringToFront()
                    } else {
                        // A true result means the restriction was handled, so the click is
                        // consumed and nothing more runs.
                        if (viewModel.handleMeetRestriction(groupMember)) {
                            return@setOnMenuItemClickListener true
                        }
                        val serviceFeatures = FeatureFlags.getMeetServiceTypes()
                        // Direct start needs exactly one service type equal to SERVICE_DEFAULT and
                        // no required meet editing; e.g. a single SERVICE_DEFAULT with no edit
                        // requirement starts the meet at once, while two service types open the
                        // editor.
                        val serviceDefault =
                            serviceFeatures.size == 1 && "SERVICE_DEFAULT" == serviceFeatures[0]
                        if (!MepCoreManager.getInstance().aclManager.isMeetEditRequired() && serviceDefault) {
                            // create 1:1 meet directly
                            val topic = AppContext.formatString(
                                StringRes.meet_topic_format,
                                AppSession.getInstance().getCurrentUser().getDisplayName() + "+" + groupMember.getDisplayName()
                            )
                            viewModel.startMeet(groupMember, topic)
                        } else {
                            // Otherwise the meet editor opens with the member, copied into a
                            // UserObjectVO and wrapped by ParcelUtil, as the only invitee and the
                            // same default topic.
                            val args = Bundle()
                            val users = ArrayList<UserObjectVO>()
                            val user = UserObjectVO()
                            user.copyFrom(groupMember)
                            users.add(user)
                            args.putParcelable("invitees", ParcelUtil.wrap(users))
                            args.putString(
                                "arg_default_meet_topic", AppContext.formatString(
                                    StringRes.meet_topic_format,
                                    AppSession.getInstance().getCurrentUser().getDisplayName() + "+" + groupMember.getDisplayName()
                                )
                            )
                            Navigator.navigateToMeetEdit(context, args)
                        }
                    }
                }

                2 -> {
                    // remove member from team
                    if (!isManager()) {
                        (viewModel.managers as MutableCollection<User>).remove(groupMember)
                        viewModel.removeMember(groupMember)
                    }

                }
            }
            // Every item id, including unknown ones, consumes the click.
            true
        }

        // Showing the popup menu
        popup.show()
    }

    /**
     * Hook behind the row remove button; the base version only changes the adapter's local list,
     * not the view model.
     */
    open fun removeMember(member: User, position: Int) {
        memberAdapter.removeMember(member, position)
    }

    /**
     * Keeps its own copy of the users, so changes to the view model lists show up only after
     * reloadMembers.
     */
    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        val members = mutableListOf<User>()

        @SuppressLint("NotifyDataSetChanged")
        fun reloadMembers() {
            members.clear()
            if (isManager()) {
                members.addAll(viewModel.members)
            } else {
                members.addAll(viewModel.managers)
            }

            notifyDataSetChanged()
        }

        @SuppressLint("NotifyDataSetChanged")
        fun addMembers(addMembers: List<User>) {
            // New users go to the top; e.g. adding 2 to a list of 5 notifies inserts at 0 and 1
            // and moves the old rows to 2 through 6.
            members.addAll(0, addMembers)
            notifyItemRangeInserted(0, addMembers.size)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun removeMember(member: User, position: Int) {
            members.remove(member)
            notifyItemRemoved(position)
            notifyItemRangeChanged(0, itemCount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.item_client_group_member, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val member = members[position]
            // isRemoveObservable is passed as showMenu, enabling the long-press menu per row.
            holder.bind(member, isRemoveObservable(), position)
        }

        override fun getItemCount(): Int = members.size
    }

    inner class MemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val rootView: ConstraintLayout = itemView.findViewById(ViewIds2.rootview)
        private val externalIndicator: ImageView = itemView.findViewById(ViewIds2.external_indicator)
        private val titleView: TextView = itemView.findViewById(ViewIds2.tv_title)
        private val subtitleView: TextView = itemView.findViewById(ViewIds2.tv_subtitle)
        private val avatarView: MXCoverView = itemView.findViewById(ViewIds2.user_avatar)
        private val removeButton: AppCompatImageView = itemView.findViewById(ViewIds2.iv_remove)

        /**
         * Every view property is set on each bind because holders are reused for other users.
         */
        fun bind(member: User, showMenu: Boolean, position: Int) {
            titleView.text = DisplayNameUtils.getContactName(member)
            externalIndicator.isVisible = SessionUtils.isUnsupportedSession(member)
            val isCompanyMember = FeatureConfig.isCompanyMember()
            val isSupGuest = FeatureConfig.isSupGuest()
            // suggestion icon is shown only for company members
            val showSuggIcon = isCompanyMember && !isSupGuest && !member.isMyself()
            ParticipantViewBinder.showItemWithSelf(avatarView, member, showSuggIcon)

            // Pending shows the pending label; deactivated then overrides either label and dims
            // the row to half opacity.
            subtitleView.visibility = View.VISIBLE
            if (member.isPending()) {
                subtitleView.text = AppContext.getString(StringRes.pending)
            } else {
                subtitleView.text = SessionUtils.getSessionLabel(member)
            }
            if (member.isDeactivated()) {
                subtitleView.text = AppContext.getString(StringRes.deactivated)
                rootView.alpha = .5f
            } else {
                rootView.alpha = 1f
            }
            if (canRemoveMembers()) {
                removeButton.visibility = View.VISIBLE
                // The listener captures position at bind time; rebinding after a removal refreshes
                // it.
                removeButton.setOnClickListener {
                    removeMember(member, position)
                }
            } else {
                removeButton.visibility = View.GONE
            }
            // The listener prefers the group store's copy of the user by id and falls back to the
            // row's own member.
            if (canOpenClientProfile()) {
                itemView.setOnClickListener {
                    val user =
                        MepCoreManager.getInstance().groupStore.getUser(member.getUserId())
                            ?: member
                    val intent = ProfileDetailsActivity.createBaseIntent(requireContext(), user)
                    startActivity(intent)
                }
            }
            // The long press is always consumed, even when showMenu is false.
            itemView.setOnLongClickListener { v ->
                if (showMenu) {
                    // The menu appears only after awaitConversation returns; the coroutine runs in
                    // the fragment's lifecycleScope and is cancelled if the fragment is destroyed
                    // first.
                    lifecycleScope.launch {
                        val canChat = viewModel.awaitConversation(member)
                        showMemberMenu(v, member, canChat)
                    }
                }
                return@setOnLongClickListener true
            }
        }
    }

    companion object {
        /**
         * Empty arguments give non-manager mode without profile opening.
         */
        fun createInstance(): ClientGroupMemberListFragment {
            val args = Bundle()
            val fragment = ClientGroupMemberListFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The caller's entries are copied first, so key_is_manager set afterwards overrides any
         * value the caller passed.
         */
        fun createManagerInstance(args: Bundle?): ClientGroupMemberListFragment {
            val fragmentArgs = Bundle()
            fragmentArgs.putAll(args)
            val fragment = ClientGroupMemberListFragment()
            fragmentArgs.putBoolean("key_is_manager", true)
            fragment.arguments = fragmentArgs
            return fragment
        }

    }
}
