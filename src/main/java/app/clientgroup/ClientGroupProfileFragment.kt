/*
 * Shows a client group's profile: a collapsing header with avatar, name and client count, then one
 * scrolling list built from four section adapters joined in a ConcatAdapter (description, clients,
 * managers, shared conversations). Group data comes from the UserTeamVO in the fragment arguments,
 * and the lists come from an activity-scoped ClientGroupProfileViewModel whose LiveData streams
 * drive progress, errors and section refreshes. Long-pressing a member opens a popup to chat, call
 * or remove that member, and each action goes back through the view model. The fragment also
 * listens to the shared group object from MepCoreManager between onViewCreated and onDestroyView
 * so that outside group changes redraw the list.
 */
package app.clientgroup

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.util.SessionUtils
import app.core.UserModel
import app.interactor.MyProfileInteractorImpl
import app.model2.Board
import app.model2.Group2
import app.model2.GroupMember
import app.model2.User
import app.model2.UserBinder
import app.model2.UserTeam
import app.res.AppRegistry
import app.res.DrawableIds
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.ooo.UserListFragment
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import app.util2.ToastUtil
import app.workspace.MepCoreManager
import base.BaseFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import core.AppContext
import kotlinx.coroutines.launch
import app.meet.MeetRunner
import parcel.ParcelUtil
import resource.Resource
import app.util.StringUtils

/**
 * Each section adapter is an inner class because it reads the fragment's viewModel and arguments
 * when counting and binding rows, so those adapters can only be used after onViewCreated has set
 * viewModel.
 */
class ClientGroupProfileFragment : BaseFragment(), Group2.GroupListener {

    private lateinit var viewModel: ClientGroupProfileViewModel
    private lateinit var collapseToolbarLayout: CollapsingToolbarLayout

    private lateinit var clientGroupAvatar: MXCoverView

    private lateinit var clientGroupTitle: AppCompatTextView

    private lateinit var clientGroupSubtitle: AppCompatTextView

    private lateinit var recyclerView: RecyclerView

    /**
     * Joins the four section adapters in a fixed order. Each section keeps its own positions
     * starting at 0, so every section treats its own row 0 as its header.
     */
    private lateinit var concatAdapter: ConcatAdapter

    private lateinit var descriptionAdapter: DescriptionAdapter

    private lateinit var managerAdapter: ManagerAdapter

    private lateinit var clientsAdapter: ClientsAdapter

    private lateinit var sharedConversationAdapter: SharedConversationAdapter

    override fun onSubscribed() {
    }

    /**
     * Called by the shared group object while this fragment is registered. It only asks the whole
     * joined list to redraw and does not reload anything from the view model.
     */
    override fun onUpdated() {
        concatAdapter.notifyDataSetChanged()
    }

    /**
     * Group errors are only logged. Nothing is shown to the user and the list is left as it is.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("ClientGroupProfileFragment", "errorCode=$errorCode, message=$message")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_client_group_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is taken from the host activity, not this fragment, so it outlives this
        // view and is shared with any other fragment in the same activity that asks the provider
        // for this class.
        viewModel = ViewModelProvider(requireActivity()).get(ClientGroupProfileViewModel::class.java)

        collapseToolbarLayout =
            view.findViewById(ViewIds2.collapsing_toolbar_layout)

        setupToolbar(view)
        val externalBadge = view.findViewById<ImageView>(ViewIds2.external_badge)

        clientGroupAvatar = view.findViewById(ViewIds2.ic_group_avatar)
        clientGroupTitle = view.findViewById(ViewIds2.tv_group_title)
        clientGroupSubtitle = view.findViewById(ViewIds2.tv_group_subtitle)

        //using concat adapter for different items with its own view holder
        recyclerView = view.findViewById(ViewIds2.recycler_client_groups_profile)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        descriptionAdapter = DescriptionAdapter()
        clientsAdapter = ClientsAdapter()
        managerAdapter = ManagerAdapter()
        sharedConversationAdapter = SharedConversationAdapter()
        // ConcatAdapter isolates view types by default, so the sections can all use the same small
        // numbers 0 to 3 as view types. Type 0 still becomes a ClientsHeaderHolder in the clients
        // section and a TitleHolder in the managers and conversations sections.
        concatAdapter = ConcatAdapter(
            descriptionAdapter,
            clientsAdapter,
            managerAdapter,
            sharedConversationAdapter
        )

        recyclerView.adapter = concatAdapter

        // Main load result. loadMemberAndManagers, called below and after updates, reports here,
        // and only a COMPLETED result fills the header and the sections.
        viewModel.membersStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()

                // The header is updated first because its subtitle counts viewModel.managers. Then
                // the three list sections copy their data out of the view model, and the progress
                // indicator is hidden only after that.
                Resource.ResourceStatus.COMPLETED -> {
                    updateGroupHeader()
                    refreshClients()
                    refreshManagers()
                    refreshConversations()
                    hideProgress()
                }

                // On failure, the sections keep whatever they showed before and an error alert
                // with no callback is shown.
                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    AndroidUtils.showErrorAlertWithCallback(requireContext(), null)
                }

                else -> {
                    Log.d(
                        "LOG_TAG",
                        "onViewCreated: handle " + resource.status
                    )
                }
            }
        }

        // A presence result changes nothing but how rows are drawn, so only a full redraw is
        // needed. Every other status is just logged.
        viewModel.presenceStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    concatAdapter.notifyDataSetChanged()
                }

                else -> {
                    Log.d(
                        "LOG_TAG",
                        "queryPresenceStatusObserve: handle " + resource.status
                    )
                }
            }
        }

        // Reports the result of an update elsewhere (for example from the edit screen, which
        // shares this activity-scoped view model). REQUESTING shows no progress here, but
        // COMPLETED still calls hideProgress.
        viewModel.updateStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    // After an update the whole member list is fetched again, and that fetch
                    // reports back through membersStatus to redraw the sections.
                    getUserTeam()?.let {
                        viewModel.loadMemberAndManagers(it)
                    }

                    this.view?.let {
                        ToastUtil.showSnackbar(it, getString(StringRes.members_updated), 0).show()
                    }
                }

                else -> {
                    Log.d(
                        "LOG_TAG",
                        "addMembersStatusObserve: handle " + resource.status
                    )
                }
            }
        }

        // Follows removeMember, which menu item 2 starts only after it has already taken the
        // member out of the local lists.
        viewModel.removeStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    // The subtitle is rebuilt from viewModel.managers, the same list the clients
                    // section shows. For example, removing one of 4 clients makes the plural
                    // resource receive 3.
                    clientGroupSubtitle.text =
                        AppContext.getPlural(
                            PluralsRes.clients_count,
                            viewModel.managers.size,
                            viewModel.managers.size
                        )
                    // The clients section is reloaded directly because the list has already
                    // changed locally, so there is no second fetch on success.
                    clientsAdapter.loadClients()
                    refreshManagers()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    AndroidUtils.showErrorAlertWithCallback(requireContext(), null)
                    // On failure the lists are fetched again, which puts back the member that was
                    // removed optimistically before the request.
                    getUserTeam()?.let {
                        viewModel.loadMemberAndManagers(it)
                    }
                }

                else -> {
                    Log.d(
                        "LOG_TAG",
                        "removeMembersStatusObserve: handle " + resource.status
                    )
                }
            }
        }

        viewModel.chatStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()
                Resource.ResourceStatus.COMPLETED -> hideProgress()
                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    AndroidUtils.showErrorAlertWithCallback(requireContext(), null)
                }

                else -> {
                    Log.d(
                        "LOG_TAG",
                        "startChatStatusObserve: handle " + resource.status
                    )
                }
            }
        }

        // Starting a call shows a progress dialog with its own "starting call" message instead of
        // the plain showProgress used by the other streams.
        viewModel.meetStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> ProgressHelper.show(
                    getHostActivity(),
                    getString(StringRes.starting_call)
                )
                Resource.ResourceStatus.COMPLETED -> hideProgress()
                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    FragmentNavigator.showErrorAlert(requireContext())
                }

                else -> {
                    Log.d(
                        "LOG_TAG",
                        "startCallStatusObserve: handle " + resource.status
                    )
                }
            }
        }

        // Each member sent by the view model opens an audio call at once, with the member wrapped
        // as a UserModel under the "call_peer_user" key.
        viewModel.selectedMember.observe(viewLifecycleOwner) {
            val args = Bundle()
            args.putParcelable("call_peer_user", UserModel(it))
            Navigator.navigateToAudioCall(context, null, args)
        }

        // The external badge is hidden unless the team counts as notifiable. When the arguments
        // carry no team, the badge keeps the visibility set in its layout.
        getUserTeam()?.let {
            externalBadge.visibility =
                if (!SessionUtils.isNotifiableItem(it)) View.GONE else View.VISIBLE
        }

        // The first load is started only when the arguments hold a team. Without one, no members
        // are ever requested and the sections stay in their starting state.
        getUserTeam()?.let { viewModel.loadMemberAndManagers(it) }

        // The listener is registered last, after concatAdapter exists, because onUpdated uses that
        // lateinit field and would throw if it ran any earlier.
        MepCoreManager.getInstance().groupManager.group.addListener(this)
    }

    override fun onDestroyView() {
        // The listener is removed before the view is destroyed, so onUpdated cannot run against
        // adapters whose RecyclerView has gone.
        MepCoreManager.getInstance().groupManager.group.removeListener(this)
        super.onDestroyView()
    }

    companion object {

    }

    /**
     * Shows one row holding the team description, or no row at all.
     */
    inner class DescriptionAdapter : RecyclerView.Adapter<DescriptionHolder>() {

        override fun getItemCount(): Int {
            val userTeam = getUserTeam()
            // The team is parsed again from the arguments on every count. A missing team or an
            // empty description gives 0 rows, so the section takes no space.
            return if (userTeam == null || StringUtils.isEmpty(userTeam.description)) 0 else 1
        }

        override fun onBindViewHolder(holder: DescriptionHolder, position: Int) {
            holder.bindDescription(getUserTeam())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.item_group_description, parent, false)
            return DescriptionHolder(view)
        }
    }

    /**
     * The clients section shows viewModel.managers, with a header, up to 10 member rows, and then
     * either an empty row or a "view all" row.
     */
    inner class ClientsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds at most the first 10 entries copied from viewModel.managers by loadClients. It
         * stays empty until loadClients runs.
         */
        private val items: MutableList<GroupMember> = ArrayList()

        /**
         * The count uses the full list size to decide whether a view-all row is needed, and uses
         * items for the rows shown. For example, 14 clients gives 2 + 10 = 12 rows: header at 0,
         * members at 1 to 10, view all at 11. With 0 clients it gives a header and an empty row.
         */
        override fun getItemCount(): Int {
            return when {
                viewModel.managers.size == 0 -> {
                    2
                }
                viewModel.managers.size > 10 -> {
                    2 + items.size
                }
                else -> {
                    1 + items.size
                }
            }
        }

        /**
         * Types are 0 header, 1 member, 2 empty, 3 view all. The view-all row is only ever the
         * single position right after the last item.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                0 // Header
            } else if (items.size == 0) {
                2 // Empty
            } else {
                if (viewModel.managers.size > 10 && position == items.size + 1) {
                    3 // View All
                } else {
                    1 // Item
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The header title uses the full client count, not the 10 shown. The edit button
            // appears only when the view model allows managing members.
            if (holder is ClientsHeaderHolder) {
                holder.headerTitle.text = holder.headerTitle.resources.getString(
                    StringRes.clients_count, viewModel.managers.size
                )
                holder.messageView.text = holder.messageView.resources.getString(
                    StringRes.clients_message
                )
                holder.editButton.visibility =
                    if (viewModel.canManageMembers()) View.VISIBLE else View.GONE
                holder.editButton.setOnClickListener {
                    openEditClient()
                }
            } else if (holder is EmptyHolder) {
                holder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        holder.icon.resources,
                        DrawableIds.ic_empty_members, null
                    )
                )
                holder.emptyTitle.text = holder.emptyTitle.resources.getString(StringRes.no_clients)
            } else if (holder is ViewAllHolder) {
                // The view-all row keeps its default button text here and opens the full member
                // list when tapped.
                holder.viewAllButton.setOnClickListener { view ->
                    onHeaderAddClick(view)
                }
            } else if (holder is MemberHolder) {
                // position 0 is the header, so members start at position 1
                val index = position - 1
                val item = items[index]
                bindMemberView(holder, item)
            }
        }

        /**
         * Any type not listed, which in practice is 1, inflates a member row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                //views types is enumerated above in getItemViewType
                0 -> {
                    return ClientsHeaderHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(
                                LayoutRes.item_clients_header,
                                parent,
                                false
                            )
                    )
                }
                2 -> {
                    return EmptyHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(
                                LayoutRes.item_empty,
                                parent,
                                false
                            )
                    )
                }
                3 -> {
                    return ViewAllHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(
                                LayoutRes.item_view_all,
                                parent,
                                false
                            )
                    )
                }
                else -> {
                    return MemberHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(LayoutRes.item_group_member, parent, false)
                    )
                }
            }
        }

        inner class ClientsHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val headerTitle: AppCompatTextView =
                itemView.findViewById(ViewIds2.tv_header)

            val editButton: Button = itemView.findViewById(ViewIds2.button_edit_groups)

            val messageView: AppCompatTextView = itemView.findViewById(ViewIds2.tv_message)
        }

        /**
         * Copies the current viewModel.managers into the adapter and redraws. It must be called
         * again after that list changes, because the adapter never reads it for member rows.
         */
        fun loadClients() {
            //Clean old data
            items.clear()

            // show at most 10 clients
            if (viewModel.managers.size > 10) {
                // subList gives a view of the first 10 elements, and addAll copies those elements,
                // so later changes to viewModel.managers do not reach items until the next load.
                items.addAll(viewModel.managers.subList(0, 10))
            } else {
                items.addAll(viewModel.managers)
            }

            //refresh view
            notifyDataSetChanged()
        }

        /**
         * Reuses a fragment already under the shared tag, or else creates a new one. Either way it
         * gives that fragment this fragment's own arguments so it works on the same team.
         */
        private fun onHeaderAddClick(view: View) {
            var fragment: Fragment? =
                parentFragmentManager.findFragmentByTag("ClientGroupMemberListFragment")
            if (fragment == null) {
                fragment = ClientGroupMemberListFragment.createInstance()
            }
            fragment.arguments = arguments

            // The list is added on top of this fragment in the activity's container and put on the
            // back stack, so pressing back returns to this profile.
            parentFragmentManager.beginTransaction().add(
                    ViewIds2.container,
                    fragment,
                    "ClientGroupMemberListFragment"
                ).addToBackStack(null).commit()
        }
    }

    /**
     * One row layout shared by the clients and managers sections. bindMemberView fills every field
     * and hides the checkbox.
     */
    class MemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout: ConstraintLayout = itemView.findViewById(ViewIds2.rootview)
        val indicatorView: ImageView = itemView.findViewById(ViewIds2.external_indicator)
        val titleView: TextView = itemView.findViewById(ViewIds2.tv_title)
        val subtitleView: TextView = itemView.findViewById(ViewIds2.tv_subtitle)
        val avatarView: MXCoverView = itemView.findViewById(ViewIds2.user_avatar)
        val checkBox: CheckBox = itemView.findViewById(ViewIds2.checkbox)

        val pendingIcon: ImageView = itemView.findViewById(ViewIds2.iv_status_pending)
    }

    /**
     * Footer row whose button opens the full list of a section.
     */
    class ViewAllHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val viewAllButton: Button =
            itemView.findViewById(ViewIds2.view_all)

    }

    /**
     * Placeholder row shown when a section has no entries. Each section supplies its own icon and
     * text.
     */
    class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val icon: ImageView = itemView.findViewById(ViewIds2.empty_icon)

        val emptyTitle: AppCompatTextView =
            itemView.findViewById(ViewIds2.empty_title)
    }

    /**
     * Plain section title, used as row 0 by both the managers and the conversations sections.
     */
    class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: AppCompatTextView =
            itemView.findViewById(ViewIds2.group_profile_title_item)
    }

    /**
     * Binds the team description. When the description is empty it hides the row instead of
     * showing blank space.
     */
    inner class DescriptionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val descriptionView: TextView = itemView.findViewById(ViewIds2.team_profile_detail_des)

        fun bindDescription(userTeam: UserTeam?) {
            if (StringUtils.isEmpty(userTeam?.description)) {
                itemView.visibility = View.GONE
            } else {
                itemView.visibility = View.VISIBLE
                descriptionView.text = userTeam?.description
            }
        }
    }

    /**
     * The managers section shows viewModel.members, fed through setManagers and capped at 10 rows.
     * It has a title, member rows, and an empty row or a view-all row.
     */
    inner class ManagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items: MutableList<GroupMember> = ArrayList()

        /**
         * The order of checks matters. A profile opened from a binder or a meet hides the whole
         * section first. Then no items gives a title and an empty row. For example, 12 members
         * gives 1 + 1 + 10 = 12 rows.
         */
        override fun getItemCount(): Int {
            when {
                hasClientProfile() -> {
                    return 0
                }
                items.isEmpty() -> {
                    return 2
                }
                viewModel.members.size > 10 -> {
                    return 1 + 1 + items.size
                }
                else -> {
                    return 1 + items.size
                }
            }
        }

        /**
         * This uses the same numbering as the clients section. Type 0 here becomes a TitleHolder
         * because ConcatAdapter keeps each section's view types apart.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> {
                    //Header
                    return 0
                }
                items.isEmpty() -> {
                    //Empty
                    return 2
                }
                else -> {
                    //View All
                    if (viewModel.members.size > 10 && position == items.size + 1) {
                        3
                    } else {
                        //Item
                        1
                    }
                }
            }
        }

        /**
         * Like loadClients, it copies at most 10 entries and redraws. The view-all decision still
         * reads the full viewModel.members size.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setManagers(managerMembers: List<GroupMember>) {
            items.clear()

            if (managerMembers.size > 10) {
                items.addAll(managerMembers.subList(0, 10))
            } else {
                items.addAll(managerMembers)
            }

            notifyDataSetChanged()
        }

        /**
         * Rows are told apart by holder class rather than by position. Member rows subtract 1 to
         * skip the title, so position 1 shows items[0].
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleHolder) {
                holder.titleView.text =
                    holder.titleView.resources.getString(StringRes.managers)
            } else if (holder is MemberHolder) {

                val index = position - 1
                val item = items[index]

                bindMemberView(holder, item)
            } else if (holder is ViewAllHolder) {
                holder.viewAllButton.setOnClickListener {
                    onViewAllManagersClick(it)
                }
            } else if (holder is EmptyHolder) {
                holder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        holder.icon.resources,
                        DrawableIds.ic_empty_members, null
                    )
                )
                holder.emptyTitle.text =
                    holder.emptyTitle.resources.getString(StringRes.no_managers)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> {
                    TitleHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_section_title, parent, false)
                    )
                }
                2 -> {
                    EmptyHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_empty, parent, false)
                    )
                }
                3 -> {
                    ViewAllHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_view_all, parent, false)
                    )
                }
                else -> {
                    MemberHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_group_member, parent, false)
                    )
                }
            }
        }

        /**
         * Uses the same fragment tag as the clients view-all. When a fragment is found under that
         * tag, it is reused without new arguments. Otherwise a manager-specific list is created
         * with this fragment's arguments.
         */
        private fun onViewAllManagersClick(view: View) {
            var fragment: Fragment? =
                parentFragmentManager.findFragmentByTag("ClientGroupMemberListFragment")
            if (fragment == null) {
                fragment = ClientGroupMemberListFragment.createManagerInstance(arguments)
            }

            parentFragmentManager.beginTransaction().add(
                    ViewIds2.container, fragment,
                    "ClientGroupMemberListFragment"
                ).addToBackStack(null).commit()
        }
    }

    /**
     * The shared conversations section shows up to 5 conversations from viewModel.conversations,
     * with a title and then an empty row or a view-all row that shows the total.
     */
    inner class SharedConversationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val conversations: MutableList<UserBinder> = ArrayList()

        /**
         * The limit here is 5 rather than 10. For example, 7 conversations gives 2 + 5 = 7 rows,
         * with the view-all row at position 6.
         */
        override fun getItemCount(): Int {
            return when {
                conversations.isEmpty() -> {
                    2
                }
                viewModel.conversations.size > 5 -> {
                    2 + conversations.size
                }
                else -> {
                    1 + conversations.size
                }
            }
        }

        /**
         * Types are 0 title, 1 conversation, 2 empty, 3 view all. The view-all row sits right
         * after the last shown conversation.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                0//Header
            } else if (conversations.isEmpty()) {
                2 //Empty
            } else {
                //View All
                if (viewModel.conversations.size > 5 && position == conversations.size + 1) {
                    3
                } else {
                    1//Item
                }
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleHolder) {
                holder.titleView.text =
                    holder.titleView.resources.getText(StringRes.shared_conversations)
            } else if (holder is EmptyHolder) {
                holder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        holder.icon.resources,
                        DrawableIds.ic_empty_conversations, null
                    )
                )
                holder.emptyTitle.text =
                    holder.emptyTitle.resources.getString(StringRes.no_shared_conversations)
            } else if (holder is ViewAllHolder) {
                // The view-all button shows the full conversation count, for example 7, even
                // though only 5 rows are listed.
                holder.viewAllButton.text =
                    holder.viewAllButton.resources.getString(
                        StringRes.view_all_count, viewModel.conversations.size
                    )
                holder.viewAllButton.setOnClickListener { view -> onOpenTeamClick(view) }
            } else if (holder is ConversationHolder) {
                // position 0 is the header
                val index = position - 1
                // Position 1 maps to conversations[0] because row 0 is the title.
                val userBinder = conversations[index]
                ParticipantViewBinder.showBinderCoverPlain(holder.coverView, userBinder)
                val title: String? = BinderUtil.getMeetTitle(userBinder)
                holder.titleView.text = title

                // The pending icon depends on the meet channel status read from BinderUtil. Only
                // the two status values compared here make it visible, and every other value hides
                // it.
                val isConnectionPending =
                    BinderUtil.getMeetChannelStatus(userBinder) == 20
                            || BinderUtil.getMeetChannelStatus(userBinder) == 10
                holder.pendingIcon.visibility = if (isConnectionPending) View.VISIBLE else View.GONE

                // The row's tag and its click handler both hold this conversation, so a recycled
                // row always opens the conversation it was last bound to.
                holder.itemView.tag = userBinder
                holder.itemView.setOnClickListener { view -> onConversationClick(userBinder, view) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> {
                    TitleHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_section_title, parent, false)
                    )
                }
                2 -> {
                    EmptyHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_empty, parent, false)
                    )
                }
                3 -> {
                    ViewAllHolder(
                        LayoutInflater.from(parent.context).inflate(LayoutRes.item_view_all, parent, false)
                    )
                }
                else -> {
                    ConversationHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(LayoutRes.item_shared_conversation, parent, false)
                    )
                }
            }
        }

        /**
         * Copies at most the first 5 conversations and redraws. refreshConversations calls it
         * after each completed member load.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setConversations(conversationList: List<UserBinder>) {
            conversations.clear()

            if (conversationList.size > 5) {
                conversations.addAll(conversationList.subList(0, 5))
            } else {
                conversations.addAll(conversationList)
            }
            notifyDataSetChanged()
        }

        /**
         * Wraps the current team in a new UserTeamVO and opens UserListFragment in a stacked
         * activity, with the request code that fragment defines.
         */
        private fun onOpenTeamClick(view: View) {
            val args = Bundle()
            val vo = UserTeamVO()
            vo.copyFrom(getUserTeam())
            args.putParcelable("UserTeamVO", ParcelUtil.wrap(vo))
            FragmentNavigator.openFragmentInStack(
                getHostActivity(),
                MXStackActivity::class.java,
                UserListFragment::class.java.name,
                args,
                UserListFragment.REQUEST_CODE
            )
        }

        /**
         * Opens the conversation's board by its id. The second and third arguments are passed as 0
         * and null.
         */
        private fun onConversationClick(userBinder: UserBinder, view: View) {
            AppRegistry.openBoard(
                userBinder.boardId,
                0,
                null
            )
        }

        inner class ConversationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val coverView: MXCoverView = itemView.findViewById(ViewIds2.iv_chat_cover)
            val titleView: TextView = itemView.findViewById(ViewIds2.tv_chat_title)
            val pendingIcon: ImageView = itemView.findViewById(ViewIds2.pending_icon)
        }
    }

    /**
     * A long press on your own row does nothing. For anyone else it waits for the view model to
     * say whether a chat is possible before building the menu.
     */
    private fun handleMemberLongClick(member: GroupMember, view: View): Boolean {
        if (!member.isSelf) {
            // lifecycleScope is tied to the fragment, not its view, so the suspended call can
            // finish after the view is gone and still try to show the menu.
            lifecycleScope.launch {
                val canChat = viewModel.awaitConversation(member)
                //show popup menu
                showMemberMenu(view, member, canChat)
            }
        }
        // The long press is always reported as handled, even for self, so it never falls through
        // to a click on the same row.
        return true
    }

    /**
     * Reads an argument flag that defaults to false, so member rows open a profile only when the
     * flag is true.
     */
    private fun canOpenClientProfile(): Boolean {
        return arguments?.getBoolean(
            "key_can_open_client_profile", false
        ) == true
    }

    /**
     * The board is rebuilt from the "BinderObjectVO" argument on every read. It is null when the
     * key is missing or the value cannot be unwrapped.
     */
    private val binderObject: Board?
        get() {
            var binder: Board? = null
            if (arguments?.containsKey("BinderObjectVO") == true) {
                val binderVO: BinderObjectVO? = ParcelUtil.unwrap<BinderObjectVO>(
                    requireArguments().getParcelable(
                        "BinderObjectVO"
                    )
                )
                if (binderVO != null) {
                    binder = binderVO.toBinderObject()
                }
            }
            return binder
        }

    /**
     * The team is rebuilt from the "UserTeamVO" argument on every call, so each caller gets its
     * own copy. It is null when the key is missing or the value unwraps to null. Adapters call
     * this while counting and binding.
     */
    private fun getUserTeam(): UserTeam? {
        var userTeam: UserTeam? = null
        if (arguments?.containsKey("UserTeamVO") == true) {
            val userTeamVO: UserTeamVO? = ParcelUtil.unwrap<UserTeamVO>(
                requireArguments().getParcelable(
                    "UserTeamVO"
                )
            )
            if (userTeamVO != null) {
                userTeam = userTeamVO.toUserTeam()
            }
        }
        return userTeam
    }

    /**
     * The toolbar becomes the action bar only when the host is an AppCompatActivity. The
     * navigation click handler is attached in either case.
     */
    private fun setupToolbar(view: View) {
        val toolbar: MaterialToolbar = view.findViewById(ViewIds2.toolbar)
        val activity = requireActivity()
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationOnClickListener { view -> onToolbarNavigationClick(view) }
    }

    /**
     * The toolbar's up arrow behaves like the system back button, so it pops whatever this
     * activity has stacked.
     */
    private fun onToolbarNavigationClick(view: View) {
        requireActivity().onBackPressed()
    }

    // the managers section is hidden when the profile is opened from a binder or a meet
    private fun hasClientProfile(): Boolean {
        val binder = binderObject
        val openedFromMeet = arguments?.getBoolean("key_open_client_profile_from_meet", false)
        return binder != null || openedFromMeet == true
    }

    /**
     * Reuses the edit screen if one is already under its tag, or else creates it. It passes this
     * fragment's arguments along and stacks it over this profile, so back returns here.
     */
    private fun openEditClient() {
        var editFragment = parentFragmentManager.findFragmentByTag(
                "EditClientFragment"
            )
        if (editFragment == null) {
            editFragment = EditClientFragment.newInstance()

        }
        editFragment.arguments = arguments

        parentFragmentManager
            .beginTransaction()
            .add(
                ViewIds2.container,
                editFragment,
                "EditClientFragment"
            )
            .addToBackStack(null)
            .commit()

    }

    /**
     * Builds the popup from permissions. Chat and call are offered only if the member can be
     * edited, and chat also needs canChat from the awaited conversation check. Remove needs both
     * manage rights and a removable member.
     */
    private fun showMemberMenu(view: View, groupMember: GroupMember, canChat: Boolean) {
        val popup =
            PopupMenu(
                view.context,
                view
            )
        popup.gravity = Gravity.END
        if (viewModel.canEditMember(groupMember)) {
            if (canChat) {
                popup.menu.add(Menu.NONE, 0, Menu.NONE, StringRes.chat)
            }
            if (viewModel.canCallUser(groupMember)) {
                popup.menu.add(Menu.NONE, 1, Menu.NONE, StringRes.call)
            }
        }

        if (viewModel.canManageMembers() && groupMember.isRemovable()) {
            popup.menu.add(Menu.NONE, 2, Menu.NONE, StringRes.remove)
        }
        popup.setOnMenuItemClickListener { item -> onMemberMenuItemClick(groupMember, item) }
        popup.show()
    }

    /**
     * The menu item ids 0, 1 and 2 match the chat, call and remove entries added in
     * showMemberMenu.
     */
    private fun onMemberMenuItemClick(
        groupMember: GroupMember,
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            0 -> {
                viewModel.startChat(groupMember)
            }
            1 -> {
                // An active meet always wins. The existing meet is brought forward and no new call
                // is started.
                if (MeetManager.isInMeet()) {
                    MeetRunner.getInstance().bringToFront()
                } else if (!viewModel.isPendingInvite(groupMember)) {
                    // With WebRTC, the user first goes to a meet edit screen with this member as
                    // the only invitee. Otherwise the meet starts at once through the view model.
                    // Both paths use the same topic, built from the organization alias, "+", and
                    // the client uuid, for example "acme+42".
                    if (MepCoreManager.getInstance().orgConfig.isUseWebRTC) {
                        val args = Bundle()
                        val list = ArrayList<UserObjectVO>()
                        val invitee = UserObjectVO()
                        invitee.copyFrom(groupMember)
                        list.add(invitee)
                        args.putParcelable("invitees", ParcelUtil.wrap(list))
                        // Default topic for the meet
                        args.putString(
                            "arg_default_meet_topic",
                            AppContext.getString(
                                StringRes.meet_topic,
                                MyProfileInteractorImpl.getInstance().organization.alias + "+" + groupMember.clientUuid
                            )
                        )
                        Navigator.navigateToMeetEdit(context, args)
                    } else {
                        // Default topic for the meet
                        val topic = AppContext.getString(
                            StringRes.meet_topic,
                            MyProfileInteractorImpl.getInstance().organization.alias + "+" + groupMember.clientUuid
                        )
                        viewModel.startMeet(groupMember, topic)
                    }
                }
            }
            // The member is removed from both local lists and the sections are redrawn before the
            // request is sent, so the row disappears at once. removeStatus later confirms the
            // removal or reloads the lists.
            2 -> {
                viewModel.managers.remove(groupMember)
                viewModel.members.remove(groupMember)
                refreshClients()
                refreshManagers()
                viewModel.removeMember(groupMember)
            }
            else -> {}
        }

        return true
    }

    /**
     * Both places that refresh the clients section call loadClients, either through this method or
     * directly.
     */
    private fun refreshClients() {
        clientsAdapter.loadClients()
    }

    /**
     * Does nothing when the arguments hold no team. Otherwise it fills the collapsing title,
     * avatar, name and client-count subtitle, and redraws the description row, which reads the
     * team again.
     */
    private fun updateGroupHeader() {
        getUserTeam()?.let {
            //set group info
            collapseToolbarLayout.title = it.groupName
            ParticipantViewBinder.showResourceTask(clientGroupAvatar, it)
            clientGroupTitle.text = it.groupName
            clientGroupSubtitle.text = AppContext.getPlural(
                PluralsRes.clients_count, viewModel.managers.size,
                viewModel.managers.size
            )
            descriptionAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The managers section is fed viewModel.members. The clients section reads viewModel.managers
     * itself.
     */
    private fun refreshManagers() {
        managerAdapter.setManagers(viewModel.members)
    }

    /**
     * Passes the full list, and the adapter keeps only its first 5 entries.
     */
    private fun refreshConversations() {
        sharedConversationAdapter.setConversations(viewModel.conversations)
    }

    /**
     * Shared by the clients and managers sections. Every field is set again on each bind because
     * member rows are recycled between the two sections.
     */
    private fun bindMemberView(
        holder: MemberHolder,
        member: GroupMember
    ) {
        holder.titleView.text = DisplayNameUtils.getContactName(member)
        holder.indicatorView.visibility =
            if (SessionUtils.isUnsupportedSession(member)) View.VISIBLE else View.GONE
        // Presence is drawn on the avatar only when chat is enabled, guests are not enabled, and
        // the member has not hidden presence.
        val canChat: Boolean = FeatureConfig.isCanChatEnabled()
        val isGuestClient = FeatureConfig.isGuestEnabled()
        ParticipantViewBinder.showItemWithSelf(
            holder.avatarView,
            member,
            canChat && !isGuestClient && !member.isPresenceHidden()
        )
        holder.subtitleView.visibility = View.VISIBLE
        // The subtitle shows "me" for yourself and a session label for others, unless the inactive
        // check below replaces it.
        if (member.isSelf) {
            holder.subtitleView.text = AppContext.getString(StringRes.me)
        } else {
            holder.subtitleView.text = SessionUtils.getSessionLabel(member)
        }
        holder.checkBox.visibility = View.GONE
        // An inactive member's subtitle is replaced and the row is dimmed to half opacity. The
        // else branch puts the opacity back to full for a recycled row.
        if (member.isInactive()) {
            holder.subtitleView.text = AppContext.getString(StringRes.inactive)
            holder.rootLayout.alpha = 0.5f
        } else {
            holder.rootLayout.alpha = 1f
        }

        // The click listener is set only when the argument flag allows opening profiles. The flag
        // is fixed for the fragment, so all rows behave the same way.
        if (canOpenClientProfile()) {
            holder.itemView.setOnClickListener { view ->
                openMemberProfile(member, view)
            }
        }

        // Every member row gets a long-press menu, and handleMemberLongClick ignores self.
        holder.itemView.setOnLongClickListener { view ->
            handleMemberLongClick(member, view)
        }
    }

    /**
     * Looks for the richest user record in a fixed order: a board user with the same display name,
     * then a group store user, then a contact, and finally the member itself. The first match wins
     * at each step.
     */
    private fun openMemberProfile(member: GroupMember, view: View) {
        val board = binderObject
        var user: User? = null
        if (board != null) {
            // Matching is by display name only, so if two board users share a name, the first one
            // in the list is used.
            user = board.users.firstOrNull { aUser ->
                member.displayName == aUser.displayName
            }
        }
        if (user == null) {
            user = MepCoreManager.getInstance().groupStore.getUser(member.displayName)
                ?: MepCoreManager.getInstance().groupStore.getContact(member.displayName)
                ?: member
        }
        // Opens the profile screen through the chat and meet intent, passing true as its third
        // argument.
        startActivity(
            ProfileDetailsActivity.createChatMeetIntent(
                getHostActivity(),
                user,
                true
            )
        )
    }
}
