/*
 * Shows the members of a board as a selectable list so the user can pick a new assignee, and
 * returns the choice to the caller as an activity result. The behaviour is driven by boolean flags
 * read from intent extras. onCreate passes some of those flags to a ReassignMemberViewModel and
 * asks it for the board's members. The LiveData observers filter that list and hand it to the
 * inner MemberAdapter. The adapter keeps the full list and a search-filtered copy, and the search
 * view in the toolbar menu drives that filtering. Tapping a row runs handleUserSelected, which
 * either enables the Reassign menu item, shows a blocking dialog, or finishes straight away
 * through finishWithResult.
 */
package com.belrazo.mepsdk.chooser.selectmembers

import parcel.ParcelUtil
import base.BaseActivity
import app.res.ColorRes
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.MenuRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.color.ThemeColors
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.MXNoDataView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import contact.ContactInfo
import dialog.AlertDialogBuilder
import app.call.util.SessionUtils
import compat.AppCompatIds
import viewmodel.ReassignMemberViewModel
import app.model2.Board
import app.model2.BoardUser
import app.model2.User
import app.model2.WorkflowRole
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import app.util2.ToastUtil
import app.interactor.ResultCallback
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Locale

class ReassignMemberActivity : BaseActivity() {
    /**
     * Built in onCreate from the BinderObjectVO extra. It is used to query members and to resolve
     * display names while binding rows.
     */
    private var binderObject: Board? = null
    private lateinit var viewModel: ReassignMemberViewModel

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: MemberAdapter
    private lateinit var mEmptyView: MXNoDataView
    private lateinit var mAddRoleBtn: MaterialButton
    /**
     * Holds the id of the current assignee. Rows whose id matches it are dropped from the list.
     */
    private var currentAssigneeId: String? = null
    private var searchMenuItem: MenuItem? = null

    /**
     * The row the user last tapped. Rows compare against it with equals to draw the tick and
     * background, and finishWithResult returns it.
     */
    private var selectedUser: User? = null
    /**
     * Set by the search item's expand and collapse listeners. It decides whether filterMembers
     * matches text or copies the full list.
     */
    private var searchMode = false
    private var searchText = ""
    /**
     * Created only in onCreateOptionsMenu when isCreateEdit is false, so setReassignEnabled must
     * not run on the create/edit screen.
     */
    private lateinit var reassignMenu: MenuItem
    /**
     * Ids supplied by the caller. Matching rows are dropped, and a null list drops nothing.
     */
    private var existingUserIds: List<String>? = null

    /**
     * if true, this screen is for role creation or editing
     */
    private val isCreateEdit: Boolean
        get() = intent.extras?.getBoolean("is_create_edit") ?: false

    private val isRoleEnabled: Boolean
        get() = intent.extras?.getBoolean("is_role_enable") ?: false

    private val isRoleSupported: Boolean
        get() = intent.extras?.getBoolean("is_role_support") ?: false

    /**
     * Defaults to true both when the key is absent and when there are no extras at all.
     */
    private val isShowTeam: Boolean
        get() = intent.extras?.getBoolean("is_show_team", true) ?: true

    private val isShowInternalOnly: Boolean
        get() = intent.extras?.getBoolean("arg_is_show_internal_only") ?: false

    /**
     * Defaults to true like isShowTeam, so teams count as supported unless the caller sends false.
     */
    private val isTeamSupported: Boolean
        get() = intent.extras?.getBoolean("is_team_supported", true) ?: true

    private val isInternalOnly: Boolean
        get() = intent.extras?.getBoolean("arg_is_internal_only") ?: false

    private val isTodo: Boolean
        get() = intent.extras?.getBoolean("is_todo") ?: false

    private val isFromSignature: Boolean
        get() = intent.extras?.getBoolean("arg_is_from_signature") ?: false

    // Adding roles from the list is turned off
    private val isRoleAllowed: Boolean
        get() {
            // Because this is false, getItemCount never adds a footer row and updateEmptyState
            // always hides the add-role button.
            return false
        }

    private val intentExistingUserIds: List<String>?
        get() = intent.extras?.getStringArrayList("arg_exist_user_ids")

    /**
     * Wires the three ViewModel streams to the adapter and UI. It must run after mAdapter and
     * mRecyclerView are assigned, because each callback touches them.
     */
    private fun observeViewModel() {
        viewModel.membersLiveData.observe(this) {
            // The key for a group BoardUser is its groupId, and for any other user it is
            // displayName. A row is kept only if that key is not the current assignee and not in
            // existingUserIds, and the user is neither pending removal nor marked not assignable.
            mAdapter.setDataList(it.filter { user ->
                val id = if (user is BoardUser && user.isGroupType) user.groupId else user.displayName
                id != getCurrentAssigneeId() && !user.isPendingRemoval && !(user is BoardUser && user.isNotAssignable) && existingUserIds?.contains(id) != true
            })
        }
        viewModel.refreshLiveData.observe(this) {
            mAdapter.notifyDataSetChanged()
        }
        viewModel.loadingLiveData.observe(this) {
            // A true value is treated as a role created: it shows the role_added toast. A false
            // value shows an error alert. Both collapse the search view, which leaves search mode
            // and refilters the full list.
            if (it) {
                ToastUtil.showToast(mRecyclerView, StringRes.role_added, -1)
                getSearchMenuItem()?.collapseActionView()
            } else {
                getSearchMenuItem()?.collapseActionView()
                AndroidUtils.showErrorAlertWithCallback(this, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below. The ViewModel flags are then
        // set before queryMembers so the query sees them.
        super.setContentView(LayoutRes.activity_reassign_member)
        viewModel = ViewModelProvider(this@ReassignMemberActivity)[ReassignMemberViewModel::class.java]
        viewModel.setIsRoleSupported(isRoleSupported)
        viewModel.setIsRoleEnabled(isRoleEnabled)
        viewModel.setIsShowTeam(isShowTeam)
        viewModel.setIsShowInternalOnly(isShowInternalOnly)
        existingUserIds = intentExistingUserIds
        currentAssigneeId = intent.extras?.getString("current_assignee_user_id")

        val toolbar = findViewById<Toolbar>(ViewIds2.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.title = getString(StringRes.select_assignee).capitalizeWords()

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The extra is unwrapped into any type. Only a BinderObjectVO sets binderObject, and
        // queryMembers below requires it to be non-null, so the caller must supply this extra.
        val binderObjectVO = ParcelUtil.unwrap<Any>(intent.extras?.getParcelable<Parcelable>("BinderObjectVO"))
        if (binderObjectVO is BinderObjectVO) {
            binderObject = binderObjectVO.toBinderObject()
        }

        // init views
        mEmptyView = findViewById(ViewIds2.no_data_view)
        mAddRoleBtn = findViewById(ViewIds2.btn_add_role)
        mAddRoleBtn.setOnClickListener {
            showLabelDialog(searchText)
        }
        mRecyclerView = findViewById(ViewIds2.recyclerView)
        val mLayoutManager = LinearLayoutManager(this)
        mRecyclerView.setLayoutManager(mLayoutManager)
        mAdapter = MemberAdapter()
        mRecyclerView.adapter = mAdapter

        // Observers are registered and the adapter is attached before the query starts, so its
        // results always have a place to go.
        observeViewModel()

        viewModel.queryMembers(binderObject!!)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Presence is looked up only once scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadPresenceForVisibleItemsImpl()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.reassign_member_menu, menu)
        // The Reassign action exists only outside create/edit mode. On the create/edit screen, a
        // tap finishes straight away instead.
        if (!isCreateEdit) {
            // Item id 12 is the value onOptionsItemSelected matches to call finishWithResult. The
            // item starts disabled until a valid row is chosen.
            reassignMenu = menu.add(2023, 12, 0, StringRes.Reassign)
            reassignMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setReassignEnabled(false)
        }
        searchMenuItem = menu.findItem(ViewIds2.menu_search)
        val searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        // The search field is kept expanded and its close button is removed. Leaving search
        // therefore happens by collapsing the action view, which goes through the collapse
        // listener.
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val closeButton = searchView.findViewById<View>(ViewIds2.search_close_button) as ImageView
        closeButton.visibility = View.GONE
        closeButton.setImageDrawable(null)
        val searchPlate = searchView.findViewById<View>(AppCompatIds.search_plate)
        searchPlate?.background = null
        searchView.queryHint = getString(StringRes.search_hint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return true
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Each keystroke stores the text and refilters straight away. Submitting does
                // nothing extra, since the list is already filtered.
                searchText = s
                // We do our search filtering in the Adapter class
                applySearchFilterImpl()
                return true
            }
        })

        searchMenuItem!!.setChecked(true)
        // Expanding or collapsing the item switches search mode. setSearchMode also clears
        // searchText, so each mode starts from an empty query.
        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                setSearchMode(true)
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                setSearchMode(false)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released after the activity is gone, so the ViewModel stops its member and presence
        // work.
        viewModel.disconnect()
    }

    /**
     * Set the reassign menu as enable/disable and also with the new text color
     *
     * @param enabled True or false
     */
    private fun setReassignEnabled(enabled: Boolean) {
        // The enabled state alone leaves the title colour unchanged, so the title is rebuilt as a
        // span coloured with the theme's enabled or disabled text colour. The 0 passed to getColor
        // is the fallback colour.
        reassignMenu.setEnabled(enabled)
        val text = getString(StringRes.Reassign)
        val spannable = SpannableString(text)
        val color =
            if (enabled) ThemeColors.getColor(this, ColorRes.enabledTextColor, 0)
            else ThemeColors.getColor(this, ColorRes.disabledTextColor, 0)
        spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        reassignMenu.setTitle(spannable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            12 -> {
                finishWithResult()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Selection is recorded and redrawn before any check, so the tick moves even when the choice
     * is then rejected. The when branches are tested in order. For example, a team on a to-do that
     * is internal only and shared with the team shows the not-supported dialog, even in
     * create/edit mode, before create/edit can finish.
     */
    private fun handleUserSelected(data: User) {
        selectedUser = data
        mAdapter.notifyDataSetChanged()
        val user = data as? BoardUser
        val isTeamSelected = user?.isGroupType == true //Check if user selected is team
        val isTeamUnsupported = user != null && (user.isPendingDelete || (isTeamSelected && user.statistics.isSharedWithTeam))
        when {
            isTodo && isInternalOnly && isTeamUnsupported -> {
                // Guarded because reassignMenu is never created in create/edit mode.
                if (!isCreateEdit) setReassignEnabled(false)
                AndroidUtils.showNotSupportedDialog(this)
            }
            isCreateEdit -> finishWithResult()
            (!isTeamSupported && isTeamSelected) || (isInternalOnly && isTeamUnsupported) -> {
                // No guard is needed here: create/edit mode already returned through the branch
                // above, so the menu item exists.
                setReassignEnabled(false)
                // The three flags tell the alert which reasons apply: teams not supported, team
                // not allowed for an internal-only target, and the chosen team being the
                // unsupported item.
                AndroidUtils.showNotifyAlert(this, !isTeamSupported && isTeamSelected, isInternalOnly && isTeamUnsupported, isTeamSelected && isTeamUnsupported)
            }
            else -> {
                // A team-sourced member still becomes selectable. The confirm dialog only informs
                // the user about pending deletion and whether attachments are ready.
                if (user != null && user.isFromTeam) {
                    AndroidUtils.showSendConfirmDialog(this, user.isPendingDelete, BinderUtil.isAttachmentsReady(user))
                }
                setReassignEnabled(true)
            }
        }
    }

    /**
     * Asks the ViewModel for presence of the BoardUsers currently on screen. The adapter positions
     * map straight to filteredMembers indices because no footer is shown.
     */
    private fun loadPresenceForVisibleItemsImpl() {
        var firstPos = -1
        var lastPos = -1
        val layoutManager = mRecyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            firstPos = layoutManager.findFirstVisibleItemPosition()
            lastPos = layoutManager.findLastVisibleItemPosition()
        }

        // Presence is only queried once the list is scrolled past the first 200 items
        if (firstPos <= 200) {
            return
        }

        val members = mAdapter.getMembers()
        firstPos = Math.max(0, firstPos)
        // findLastVisibleItemPosition is inclusive but subList's end index is exclusive, so one is
        // added. For example, visible positions 250 to 258 become subList(250, 259).
        lastPos += 1
        // lastPos stays at 0 or below when nothing is visible (-1 + 1) or the layout manager is
        // not linear. A value above members.size means the list shrank after layout. Both cases
        // skip the query.
        if (lastPos > 0 && lastPos <= members.size) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos)
            val visibleUsers: MutableList<User> = mutableListOf()
            // WorkflowRole rows are dropped, because presence is only queried for board users.
            members.subList(firstPos, lastPos).filterTo(visibleUsers) { item -> item is BoardUser }
            val list = visibleUsers.map { it as BoardUser }
            viewModel.queryPresence(list)
        } else {
            onPresenceLimitExceeded()
        }
    }

    /** The visible range does not fit the filtered list (it changed meanwhile): nothing is asked. */
    private fun onPresenceLimitExceeded() {
        Log.w(TAG, "queryPresence: visible range is outside the list, skipped")
    }

    protected fun getCurrentAssigneeId(): String? {
        return currentAssigneeId
    }

    protected fun getSearchMenuItem(): MenuItem? {
        return searchMenuItem
    }

    /**
     * Builds a single-field dialog and passes the trimmed text to onResult only when it is not
     * empty. Input made only of spaces enables OK, but after trimming it is ignored. The keyboard
     * is hidden on both buttons.
     */
    private fun showInputDialog(title: String?, onResult: (String) -> Unit) {
        val inputContainer: View = layoutInflater.inflate(LayoutRes.dialog_label_input, null)
        val inputField = inputContainer.findViewById<EditText>(ViewIds2.et_label)
        // The current search text is prefilled and selected, so typing replaces it and OK can be
        // pressed at once.
        if (title != null) {
            inputField.setText(title)
            inputField.selectAll()
        }
        val mInputLayout = inputContainer.findViewById<TextInputLayout>(ViewIds2.til_label)
        mInputLayout.setHint(StringRes.label_hint)
        val dialog = AlertDialogBuilder(this)
            .setTitle(StringRes.add_role_title)
            .setMessage(StringRes.add_role_message)
            .setView(inputContainer)
            .setPositiveButton(StringRes.ok) { dialogInterface: DialogInterface?, i: Int ->
                val text = inputField.text
                val inputTitle = text.toString().trim()

                if (!TextUtils.isEmpty(inputTitle)) {
                    onResult(inputTitle)
                }
                FragmentNavigator.hideKeyboard(
                    this@ReassignMemberActivity,
                    inputField
                )
            }.setNegativeButton(StringRes.cancel) { dialogInterface: DialogInterface?, i: Int ->
                FragmentNavigator.hideKeyboard(
                    this@ReassignMemberActivity,
                    inputField
                )
            }
            .show()

        // Enable the positive button only while a label is entered
        inputField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s))
            }
        })
        // The initial state is set after show() has returned, so the button can be looked up here.
        // It matches the prefilled title, which is disabled when no title was given.
        val yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        yesButton.setEnabled(!TextUtils.isEmpty(inputField.getText()))
    }

    /**
     * A confirmed label goes to the ViewModel. Its result comes back through loadingLiveData as
     * the toast or error alert.
     */
    private fun showLabelDialog(title: String?) {
        showInputDialog(title) { label ->
            viewModel.createLabel(label)
        }
    }

    /**
     * Called on every expand and collapse of the search item. The search text is reset before
     * filtering, so entering search mode first shows the hidden state that filterMembers uses for
     * an empty query.
     */
    protected fun setSearchMode(searchMode: Boolean) {
        this.searchMode = searchMode
        searchText = ""
        // We do our filtering in the adapter class
        applySearchFilterImpl()
    }

    private fun applySearchFilterImpl() {
        mAdapter.filterMembers()
    }

    inner class MemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val indicatorView: ImageView = itemView.findViewById(ViewIds2.external_indicator)
        val titleView: TextView = itemView.findViewById(ViewIds2.tv_title)
        val subtitleView: TextView = itemView.findViewById(ViewIds2.tv_subtitle)
        val avatarView: MXCoverView = itemView.findViewById(ViewIds2.user_avatar)
        val tickView: ImageView = itemView.findViewById(ViewIds2.iv_tick)

    }

    inner class AddItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * These two type values only need to differ from each other. An unknown type falls back to
         * the member layout in onCreateViewHolder.
         */
        private val MEMBER_VIEW_TYPE = 10
        private val FOOTER_VIEW_TYPE = 20

        // The items shown by the RecyclerView, filtered from dataList
        private val filteredMembers = ArrayList<User>()

        // The unfiltered items, replaced in setDataList
        private var dataList: List<User> = ArrayList<User>()

        override fun getItemCount(): Int {
            // A footer slot is counted only when isRoleAllowed is true. getItemViewType marks
            // position filteredMembers.size as the footer only when roles are supported and the
            // screen is in create/edit mode.
            return filteredMembers.count() + (if (isRoleAllowed) 1 else 0)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == MEMBER_VIEW_TYPE) {
                val itemView: View = LayoutInflater.from(this@ReassignMemberActivity)
                    .inflate(LayoutRes.item_reassign_member, viewGroup, false /* attachToRoot */)
                return MemberViewHolder(itemView)
            } else if (viewType == FOOTER_VIEW_TYPE) {
                val itemView: View = LayoutInflater.from(this@ReassignMemberActivity)
                    .inflate(LayoutRes.item_reassign_add_role, viewGroup, false /* attachToRoot */)
                return AddItemViewHolder(itemView)
            } else {
                val itemView: View = LayoutInflater.from(this@ReassignMemberActivity)
                    .inflate(LayoutRes.item_reassign_member, viewGroup, false /* attachToRoot */)
                return MemberViewHolder(itemView)
            }
        }

        override fun getItemViewType(position: Int): Int {
            if (viewModel.isRoleSupported() && isCreateEdit && position == filteredMembers.size) {
                return FOOTER_VIEW_TYPE
            } else {
                return MEMBER_VIEW_TYPE
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            if (viewHolder is MemberViewHolder) {
                // Member rows are indexed straight into filteredMembers, which assumes the footer,
                // if any, is last.
                val data: User = filteredMembers[i]
                // show subtitle grey style
                viewHolder.subtitleView.visibility = View.VISIBLE
                if (data is BoardUser) {
                    if (data.isGroupType) {
                        //Bind team data
                        viewHolder.titleView.setText(data.teamName)
                        // The plural form and its count argument both use memberCount. The
                        // shared-with-team variant is chosen from the team's statistics.
                        viewHolder.subtitleView.setText(resources.getQuantityString(if (data.statistics.isSharedWithTeam) PluralsRes.shared_team_members else PluralsRes.team_members, data.memberCount, data.memberCount))
                        viewHolder.indicatorView.visibility = if (SessionUtils.isNotifiableItem(data.statistics)) View.VISIBLE else View.GONE
                        ParticipantViewBinder.showResourceCover(viewHolder.avatarView, data.statistics)
                    } else {
                        //Bind member data
                        viewHolder.titleView.setText(DisplayNameUtils.getDisplayNameInBoard(data, binderObject))
                        viewHolder.subtitleView.setText(SessionUtils.getSessionLabel(data))
                        // The avatar is shown as external only when the app allows external users,
                        // is not team-only, and the member's email is hidden.
                        val external = FeatureConfig.isExternalAllowed && !FeatureConfig.isTeamOnly && !data.isEmailVisible
                        ParticipantViewBinder.showItemWithSelf(viewHolder.avatarView, data, external)
                        viewHolder.indicatorView.visibility = if (SessionUtils.isUnsupportedSession(data)) View.VISIBLE else View.GONE
                    }
                    viewHolder.itemView.setAlpha(1f)
                } else if (data is WorkflowRole) {
                    viewHolder.titleView.setText(data.roleLabel)
                    viewHolder.subtitleView.setText(getString(StringRes.role))
                    viewHolder.indicatorView.visibility = View.GONE
                    ParticipantViewBinder.showPersonCover(viewHolder.avatarView, data)

                    // Roles stay visible but are dimmed to half opacity when role assignment is
                    // disabled. The click listener below then shows the no-permission dialog for
                    // them.
                    if (viewModel.isRoleEnabled()) {
                        viewHolder.itemView.setAlpha(1f)
                    } else {
                        viewHolder.itemView.setAlpha(0.5f)
                    }
                }
                // Recycled views have their tick and background reset on every bind, both for the
                // selected row and for any other row.
                viewHolder.tickView.setVisibility(if (selectedUser == data) View.VISIBLE else View.GONE)
                if (selectedUser == data) {
                    viewHolder.itemView.setBackgroundColor(ThemeColors.getViewColor(viewHolder.itemView, ColorRes.selectedBackgroundColor))
                } else {
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT)
                }
                // The tag holds the bound user, so the click recovers the item shown now rather
                // than a captured position.
                viewHolder.itemView.setTag(data)
                viewHolder.itemView.setOnClickListener { v ->
                    if (viewModel.isRoleEnabled() || data is BoardUser) {
                        handleUserSelected(v.getTag() as User)
                    } else {
                        showNoPermissionDialog()
                    }
                }
            } else if (viewHolder is AddItemViewHolder) {
                // The footer opens the same label dialog as mAddRoleBtn, prefilled with the
                // current search text.
                viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? ->
                    if (viewModel.isRoleEnabled()) {
                        showLabelDialog(searchText)
                    } else {
                        showNoPermissionDialog()
                    }
                })

                if (viewModel.isRoleEnabled()) {
                    viewHolder.itemView.setAlpha(1f)
                } else {
                    viewHolder.itemView.setAlpha(0.5f)
                }
            }
        }

        /**
         * Returns the live filtered list itself, not a copy. Callers read it right away, before
         * the next filter pass clears it.
         */
        fun getMembers(): List<User> {
            return filteredMembers
        }

        fun getFilteredMembers(): List<User> {
            return filteredMembers
        }

        // This is called from outside the RecyclerView to replace the data list
        fun setDataList(dataList: List<User>) {
            // The new list is kept and refiltered straight away, so an active search query also
            // applies to fresh data from the ViewModel.
            this.dataList = dataList
            // Now filter the items into the filter data
            filterMembers()
        }

        // filter items from dataList and copy filtered items into filteredList
        fun filterMembers() {
            // In search mode with an empty query, all three views are hidden and filteredMembers
            // keeps its earlier contents. updateEmptyState is skipped, so the list stays hidden
            // until text is typed.
            if (searchMode) {
                if (TextUtils.isEmpty(searchText)) {
                    mRecyclerView.visibility = View.GONE
                    mEmptyView.visibility = View.GONE
                    mAddRoleBtn.visibility = View.GONE
                } else {
                    filteredMembers.clear()
                    // Matching is a case-insensitive substring test. A BoardUser matches on
                    // display name, display email, email or phone number, with empty fields
                    // skipped. A WorkflowRole matches on its label. Any other user type never
                    // matches while searching, though it is listed outside search.
                    for (item: User in dataList) {
                        if (item is BoardUser) {
                            if (DisplayNameUtils.getDisplayName(item).lowercase(Locale.getDefault())
                                .contains(searchText.lowercase(Locale.getDefault()))
                                || (!TextUtils.isEmpty(item.displayEmail) && item.displayEmail.lowercase(Locale.getDefault())
                                    .contains(searchText.lowercase(Locale.getDefault())))
                                || (!TextUtils.isEmpty(item.email) && (item.email.lowercase(Locale.getDefault())
                                    .contains(searchText.lowercase(Locale.getDefault()))))
                                || (!TextUtils.isEmpty(item.phoneNum) && (item.phoneNum.lowercase(
                                    Locale.getDefault()
                                ).contains(
                                    searchText.lowercase(Locale.getDefault())
                                )))
                            ) {
                                filteredMembers.add(item)
                            }
                        } else if (item is WorkflowRole) {
                            if (item.roleLabel.lowercase(Locale.ROOT).contains(
                                    searchText.lowercase(
                                        Locale.getDefault()
                                    )
                                )
                            ) {
                                filteredMembers.add(item)
                            }
                        }
                    }
                    updateEmptyState()
                }
            } else {
                // Outside search mode, the rows are the full list already filtered by
                // observeViewModel.
                filteredMembers.clear()
                filteredMembers.addAll(dataList)
                updateEmptyState()
            }
            // Every pass redraws the whole list, even when only visibility changed.
            notifyDataSetChanged()
        }
    }

    private fun updateEmptyState() {
        // Search mode counts only matches, while normal mode uses itemCount, which would include a
        // footer. For example, zero matches while searching shows the no-results text, and an
        // empty normal list shows an empty message.
        val listItemCount = if (searchMode) mAdapter.getFilteredMembers().size else mAdapter.itemCount
        if (listItemCount == 0) {
            mEmptyView.visibility = View.VISIBLE
            if (searchMode) {
                mEmptyView.setInfo(getString(StringRes.no_search_results))
            } else {
                mEmptyView.setInfo("")
            }
            // Shown only when roles are both allowed and enabled. With isRoleAllowed false, the
            // button stays hidden.
            mAddRoleBtn.visibility = if (isRoleAllowed && isRoleEnabled) View.VISIBLE else View.GONE
            mRecyclerView.visibility = View.GONE
        } else {
            mEmptyView.visibility = View.GONE
            mAddRoleBtn.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing until a row has been selected. The result carries the contact, an optional
     * signer_id copied from the incoming extras, and whether the choice is a board member and from
     * a team. For a non-BoardUser, is_team_board_member is null.
     */
    private fun finishWithResult() {
        val user: User? = this.selectedUser
        if (user == null) {
            return
        }
        val boardUser = user as? BoardUser
        val intent = Intent()
        intent.putExtra("contact", ContactInfo.fromUserObject(user))
        // The incoming intent must have extras here, or the non-null assertion throws.
        if (this.intent.extras!!.containsKey("signer_id")) {
            intent.putExtra("signer_id", this.intent.extras!!.getString("signer_id"))
        }
        intent.putExtra("is_board_member", boardUser != null)
        intent.putExtra("is_team_board_member", boardUser?.isFromTeam)
        // Only a single member picked from a signature flow needs the eligibility check first.
        // Teams, roles and other flows finish straight away.
        if (isFromSignature && boardUser != null && !boardUser.isGroupType){
            BinderActionUtil.checkAssigneeEligibility(this, boardUser, object : ResultCallback<Boolean> {
                override fun onCompleted(response: Boolean?) {
                    // The result is set and the screen closed as soon as the check completes. The
                    // Boolean in the response is not inspected.
                    setResult(RESULT_OK, intent)
                    finish()
                }

                override fun onError(errorCode: Int, message: String?) {
                    // On error, the activity stays open with the selection kept, so the user can
                    // try again or choose someone else.
                    AndroidUtils.showErrorAlertWithCallback(this@ReassignMemberActivity, null)
                }
            })
        } else {
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Shown when a row or footer tap needs role permission that isRoleEnabled denies. It only has
     * a close button.
     */
    private fun showNoPermissionDialog() {
        AlertDialogBuilder(this)
            .setMessage(StringRes.no_permission_message)
            .setNegativeButton(StringRes.close, null).show()
    }

    companion object {
        private const val TAG = "ReassignMemberActivity"
    }
}
