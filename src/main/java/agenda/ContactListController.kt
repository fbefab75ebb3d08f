/*
 * Drives a RecyclerView list of meet contacts. It keeps the full member list and builds a row list
 * from it: an optional invite row, then the members, capped at five with a view-more row when
 * allowed, then an empty row if there are no members. Each row is bound by its type. The adapter
 * is a lateinit field, so attachRecyclerView must run before setMembers or any change to
 * viewMoreEnabled, because both rebuild the rows and notify the adapter. Taps open a profile
 * screen, and long presses may open a popup menu whose action goes to the ContactActionListener.
 */
package agenda

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.interactor.MyProfileInteractorImpl
import app.model2.BoardUser
import app.model2.User
import app.model2.UserBinder
import app.model2.UserTeam
import app.res.DrawableIds
import app.res.FeatureConfig
import app.res.FeatureFlags
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.call.util.SessionUtils
import app.util2.BinderUtil
import app.util2.PhoneFormatUtils
import com.google.android.material.button.MaterialButton
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import contact.ContactInfo
import core.AppContext
import feature.FeatureToggles
import meetconfig.MeetAnalytics

class ContactListController(
    private val context: Context?,
    var userBinder: UserBinder?,
    val listener: ContactActionListener?
) {
    /**
     * Only the value 2 changes binding: it shows member counts, roles and session details. Any
     * other value only shows the check mark.
     */
    var displayMode: Int = 0
    /**
     * Full member list as last given to setMembers; items is derived from it by rebuildItems.
     */
    private val contacts = ArrayList<ContactInfo<*>>()
    /**
     * Rows the adapter shows, in order: optional invite row, members, optional view-more row,
     * optional empty row. Adapter positions index straight into this list.
     */
    private val items = ArrayList<ContactInfo<*>>()
    /**
     * Chooses the edit check in showActions: 30 asks BinderUtil.isUpcomingMeet, and any other
     * value asks BinderUtil.isEditableRecurring.
     */
    var selectSaveType: Int = 10

    lateinit var adapter: ContactAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Setting this rebuilds the rows at once, so the adapter must already be attached.
     */
    var viewMoreEnabled = true
        set(viewMoreEnable) {
            field = viewMoreEnable
            rebuildItems()
        }
    /**
     * Unlike viewMoreEnabled, setting this directly does not rebuild; it takes effect on the next
     * rebuildItems, which setMembers triggers.
     */
    var inviteEnabled = true

    // region Long click menu
    private fun showContactMenu(view: View, contact: ContactInfo<*>) {
        val menu = PopupMenu(context, view)
        // The string resource id serves as both the item id and its title, so the click listener
        // below matches on StringRes ids.
        menu.menu.add(0, StringRes.contact_action, 0, StringRes.contact_action)
        // Returning true marks the click as consumed; any other id returns false.
        menu.setOnMenuItemClickListener { item: MenuItem ->
            val id = item.itemId
            if (id == StringRes.view_profile) {
                openProfile(contact)
                return@setOnMenuItemClickListener true
            } else if (id == StringRes.contact_action) {
                notifyContactAction(contact)
                return@setOnMenuItemClickListener true
            }
            false
        }
        menu.show()
    }

    /**
     * Stops on a null contact, a deleted User, or when the open_profile toggle is off. Team-like
     * objects open the team profile screen. Other Users open the personal profile only when their
     * userId is non-empty. Nothing starts when context is null.
     */
    private fun openProfile(contact: ContactInfo<*>?) {
        if (contact == null) return
        val o = contact.`object`
        if (o is User) {
            // Deleted members are skipped
            if (isMemberRestricted(o)) return
        }

        if (!FeatureToggles.get().isEnabled(FeatureFlags.open_profile)) return

        // This test comes before the User branch, so a group-type BoardUser is handled here as a
        // team.
        if (o is UserTeam || (o is BoardUser && o.isGroupType)) {
            // For a BoardUser the team is its statistics, which may be null and then opens
            // nothing; a UserTeam is used as is.
            val stats = if (o is BoardUser) o.statistics else o as UserTeam
            if (stats != null) {
                context?.let {
                    it.startActivity(TeamProfileDetailsActivity.createMeetProfileIntent(it, stats, true))
                }
            }
        } else if (o is User) {
            if (!TextUtils.isEmpty(o.userId)) {
                context?.let {
                    it.startActivity(
                        ProfileDetailsActivity.createChatMeetEditIntent(it, o, true, true)
                    )
                }
            }
        }
    }

    /**
     * Returns `true` if the given [User] is deleted, else `false`.
     */
    private fun isMemberRestricted(member: User): Boolean {
        // Logs an analytics event every time a deleted user is checked, so each blocked profile
        // open is counted.
        val restricted = member.isDeleted
        if (restricted) MeetAnalytics.logRestrictedMember()
        return restricted
    }

    private fun notifyContactAction(contact: ContactInfo<*>) {
        listener?.onContactAction(contact)
    }

    private fun notifyViewMore() {
        listener?.onViewMoreClick()
    }

    /**
     * Decides whether a long press shows the popup menu. With no binder the menu shows for
     * everyone except the current user. With a binder, an editable meet excludes only BoardUsers
     * with isAccessTypeThreeHundred, and a non-editable one excludes every BoardUser.
     */
    private fun showActions(view: View, contact: ContactInfo<*>) {
        // The current user gets no menu unless it is a group-type board user
        val o = contact.`object`
        if (o is User) {
            // The current user is matched either by isMyself or by userId equal to the signed-in
            // organization's userId.
            val isCurrentUser = o.isMyself || TextUtils.equals(
                o.userId,
                MyProfileInteractorImpl.getInstance().organization.userId
            )
            if (isCurrentUser && (o !is BoardUser || !o.isGroupType)) {
                return
            }
        }
        // The null branch returns from showActions itself after showing the menu, so the code
        // below only runs with a non-null binder.
        val allowContactEdit = when (val binder = userBinder) {
            null -> {
                showContactMenu(view, contact)
                return
            }
            else -> {
                if (selectSaveType == 30) {
                    BinderUtil.isUpcomingMeet(binder)
                } else {
                    BinderUtil.isEditableRecurring(binder)
                }
            }
        }

        // Example: with an editable binder, a BoardUser whose isAccessTypeThreeHundred is false
        // gets the menu; with a non-editable binder the same contact does not.
        val allowLongClick = if (allowContactEdit) {
            o !is BoardUser || !o.isAccessTypeThreeHundred
        } else {
            o !is BoardUser
        }
        if (allowLongClick) {
            showContactMenu(view, contact)
        }
    }
    // endregion

    private fun rebuildItems() {
        // Rebuilds items from contacts and the two flags, then redraws every row.
        items.clear()
        if (inviteEnabled) {
            items.add(inviteItem)
        }

        val size = contacts.size
        // Example: with 8 contacts and view-more on, the rows are invite, contacts 0 to 4, then
        // view-more. With exactly 5 contacts all five show and there is no view-more row, since
        // the test is strictly greater.
        val fallback = viewMoreEnabled && size > MEET_INVITE_CONTACT_LIMIT_SHOW_SIZE
        if (fallback) {
            // Show the first contacts and a view-more row
            items.addAll(contacts.subList(0, MEET_INVITE_CONTACT_LIMIT_SHOW_SIZE))
            items.add(viewMoreItem)
        } else {
            // Show all
            items.addAll(contacts)
        }

        // The empty row follows the invite row, so an empty list with invite on shows invite then
        // empty.
        if (size == 0) {
            items.add(emptyItem)
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Redraws the current rows without rebuilding them; use setMembers when members or the invite
     * flag change.
     */
    fun refresh() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Copies the entries into contacts, so later changes to the caller's list are not seen until
     * setMembers is called again.
     */
    fun setMembers(members: List<ContactInfo<*>>, inviteEnable: Boolean) {
        inviteEnabled = inviteEnable
        contacts.clear()
        contacts.addAll(members)
        rebuildItems()
    }

    fun isInviteEnabled(): Boolean = inviteEnabled

    fun setBinder(binder: UserBinder?) {
        // Only stored; the next long press reads it, and no rows are redrawn.
        userBinder = binder
    }

    /**
     * Creates a new adapter on every call, which the rebuild methods depend on. fixed picks
     * FixedLinearLayoutManager over the standard one.
     */
    fun attachRecyclerView(recyclerView: RecyclerView, fixed: Boolean) {
        this.recyclerView = recyclerView
        this.recyclerView.layoutManager = if (fixed) {
            FixedLinearLayoutManager(context)
        } else {
            LinearLayoutManager(context)
        }
        adapter = ContactAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * Only onContactAction must be implemented. onInviteClick and onViewMoreClick forward by
     * default to onAddInvitees and openInviteScreen, which do nothing unless overridden.
     */
    interface ContactActionListener {
        fun onInviteClick(v: View) {
            onAddInvitees(v)
        }

        fun onContactAction(contact: ContactInfo<*>)
        fun onViewMoreClick() {
            openInviteScreen()
        }

        // The meet-edit page implements the two calls above under these names.
        fun onAddInvitees(v: View) {}

        fun openInviteScreen() {}
    }

    inner class ContactAdapter : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

        override fun getItemCount() = items.size

        /**
         * View types: 1 invite, 2 contact, 3 empty, 4 view-more. onCreateViewHolder maps each to a
         * layout, and the sentinel tests run before the contact default.
         */
        override fun getItemViewType(position: Int) = when {
            items[position] == inviteItem -> 1
            items[position] == emptyItem -> 3
            items[position] == viewMoreItem -> 4
            else -> 2
        }

        /**
         * Same current-user rule as showActions: isMyself, or userId equal to the organization's
         * userId.
         */
        private fun isCurrentUser(contact: ContactInfo<*>): Boolean {
            val o = contact.`object`
            if (o is User) {
                val isCurrentUser = o.isMyself || TextUtils.equals(
                    o.userId,
                    MyProfileInteractorImpl.getInstance().organization.userId
                )
                if (isCurrentUser) {
                    return true
                }
            }
            return false
        }
        /**
         * Falls back from display name to email to formatted phone number. When all three are
         * empty, the title is not set.
         */
        private fun bindTitle(holder: ContactViewHolder, contact: ContactInfo<*>) {
            if (isCurrentUser(contact)) {
                // The current user's name goes through its own format string
                holder.titleView!!.text = AppContext.getString(StringRes.self_display_name, contact.displayName)
            } else {
                // Use displayName, email, or phoneNumber
                val displayName = contact.displayName
                if (!TextUtils.isEmpty(displayName)) {
                    holder.titleView!!.text = displayName
                } else if (!TextUtils.isEmpty(contact.email)) {
                    holder.titleView!!.text = contact.email
                } else if (!TextUtils.isEmpty(contact.phoneNumber)) {
                    holder.titleView!!.text = PhoneFormatUtils.formatPhoneNumber(contact.phoneNumber)
                }
            }
        }

        /**
         * Sentinel rows only get their click handler and return early. The invite handler is
         * attached only when the layout has btn_invite. Contact rows set every view state they
         * use, since holders are recycled.
         */
        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            val c = items[position]
            if (c == inviteItem) {
                // Invite
                holder.inviteButton?.setOnClickListener { v: View -> listener?.onInviteClick(v) }
                return
            } else if (c == viewMoreItem) {
                // View more
                holder.itemView.setOnClickListener { notifyViewMore() }
                return
            } else if (c == emptyItem) {
                return
            }

            var userTeam: UserTeam? = null
            var userTeamName: String? = null
            var isGroupTeam = false
            val o = c.`object`

            var isStatusEnabled = FeatureConfig.isStatusEnabled()
            val isGuest = FeatureConfig.isGuest()
            // Alpha is reset first because holders are recycled. Pending, board-deleted or deleted
            // BoardUsers are then dimmed to half.
            holder.itemView.alpha = 1.0f
            if (o is BoardUser) {
                isGroupTeam = o.isGroupType
                userTeam = o.statistics
                userTeamName = o.teamName
                // Deleted BoardUsers never show status on their cover, whatever FeatureConfig
                // says.
                if (o.isDeleted) {
                    isStatusEnabled = false
                }
                holder.itemView.alpha =
                    if (o.isInvitePending || o.isBoardUserDeleted || o.isDeleted) 0.5f else 1.0f
            } else if (o is UserTeam) {
                isGroupTeam = true
                userTeam = o
                userTeamName = userTeam.groupName
            }

            // Team rows take their title straight from teamName or groupName and skip bindTitle
            // and its fallbacks.
            if (isGroupTeam) {
                // Team & Group Type
                ParticipantViewBinder.showResourceCover(holder.coverView!!, userTeam!!)
                holder.badgeView!!.visibility =
                    if (SessionUtils.isNotifiableItem(userTeam)) View.VISIBLE else View.GONE
                holder.titleView!!.text = userTeamName
            } else if (o is User) {
                // Show user
                ParticipantViewBinder.showItemWithSelf(
                    holder.coverView!!,
                    o,
                    isStatusEnabled && !isGuest
                )
                // The badge shows for users whose session SessionUtils reports as unsupported, and
                // is hidden otherwise so recycled rows lose it.
                holder.badgeView!!.visibility =
                    if (SessionUtils.isUnsupportedSession(o)) View.VISIBLE else View.GONE
                bindTitle(holder, c)
            } else {
                // Color Cover
                val colors = intArrayOf(DrawableIds.default_cover)
                ParticipantViewBinder.showColorCover(holder.coverView!!, colors)
                bindTitle(holder, c)
            }

            // Long click menu
            holder.itemView.setOnLongClickListener { v: View ->
                showActions(v, c)
                true
            }

            // Display mode 2 shows member details
            if (displayMode == 2) {
                if (isGroupTeam) {
                    // Example: a team with groupType 20 and memberCount 3 uses group_member_count
                    // with quantity 3. Any other groupType uses team_member_count, and a null team
                    // counts as 0.
                    val count = userTeam?.memberCount ?: 0
                    val isGroup = userTeam != null && userTeam.groupType == 20
                    holder.detailView?.text = AppContext.getApplicationContext().resources
                        .getQuantityString(if (isGroup) PluralsRes.group_member_count else PluralsRes.team_member_count, count, count)
                    holder.detailView?.visibility = View.VISIBLE
                    holder.checkView?.visibility = View.VISIBLE
                    holder.subtitleView?.visibility = View.GONE
                } else if (o is User) {
                    holder.subtitleView?.visibility = View.VISIBLE
                    holder.detailView?.visibility = View.VISIBLE
                    holder.checkView?.visibility = View.INVISIBLE
                    val isBoardUser = o is BoardUser
                    var isInviteSent = false
                    var isMemberDeleted = false
                    if (isBoardUser) {
                        val boardUser = o as BoardUser
                        isInviteSent = boardUser.isInvitePending
                        isMemberDeleted = boardUser.isDeleted
                    }
                    // Deleted takes precedence over invited. Only members that are neither show
                    // the session label and the check mark.
                    if (isMemberDeleted) {
                        holder.detailView?.setText(StringRes.member_deleted)
                    } else if (isInviteSent) {
                        holder.detailView?.setText(StringRes.member_invited)
                    } else {
                        holder.detailView?.text = SessionUtils.getSessionLabel(o)
                        holder.checkView?.visibility = View.VISIBLE
                    }
                    if (isBoardUser) {
                        val boardUser = o as BoardUser
                        // Role checks run in order: isAccessTypeThreeHundred first, then order 10,
                        // or order 0 with status 0, as admin, then order 20 as guest, and anything
                        // else as member. Example: order 0 with status 1 becomes member.
                        if (boardUser.isAccessTypeThreeHundred) {
                            holder.subtitleView?.text = String.format(
                                "%s ",
                                AppContext.getString(StringRes.role_restricted)
                            )
                        } else if (boardUser.order == 10 || (boardUser.order == 0 && boardUser.status == 0)) {
                            holder.subtitleView?.text = String.format(
                                "%s ",
                                AppContext.getString(StringRes.role_admin)
                            )
                        } else if (boardUser.order == 20) {
                            holder.subtitleView?.text = String.format(
                                "%s ",
                                AppContext.getString(StringRes.role_guest)
                            )
                        } else {
                            holder.subtitleView?.text = String.format(
                                "%s ",
                                AppContext.getString(StringRes.role_member)
                            )
                        }
                    } else {
                        // Plain Users have no role, so the subtitle is hidden.
                        holder.subtitleView?.visibility = View.GONE
                    }
                } else {
                    // Non-User, non-team rows hide all details in this mode.
                    holder.detailView?.visibility = View.GONE
                    holder.checkView?.visibility = View.INVISIBLE
                    holder.subtitleView?.visibility = View.GONE
                }
            } else {
                // Other display modes only show the check mark
                holder.checkView?.visibility = View.VISIBLE
            }

            // Open profile on click
            holder.itemView.setOnClickListener { openProfile(c) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
            // Unknown types fall through to item_contact, the same layout as type 2.
            val resource = when (viewType) {
                1 -> LayoutRes.item_invite_contact
                3 -> LayoutRes.item_empty_contact
                4 -> LayoutRes.item_view_more_contact
                else -> LayoutRes.item_contact
            }

            val v = LayoutInflater.from(parent.context).inflate(resource, parent, false)
            return ContactViewHolder(v)
        }

        /**
         * One holder class serves all four layouts, so every lookup is nullable. The bind code
         * uses ?. for optional views and !! for those contact rows require.
         */
        inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val inviteButton: MaterialButton? = itemView.findViewById(ViewIds2.btn_invite)
            val titleView: TextView? = itemView.findViewById(ViewIds2.tv_title)
            val badgeView: ImageView? = itemView.findViewById(ViewIds2.iv_badge)
            val coverView: MXCoverView? = itemView.findViewById(ViewIds2.cover_view)
            val checkView: ImageView? = itemView.findViewById(ViewIds2.iv_check)
            val subtitleView: TextView? = itemView.findViewById(ViewIds2.tv_subtitle)
            val detailView: TextView? = itemView.findViewById(ViewIds2.tv_detail)
        }
    }

    /**
     * Marker rows placed in items and recognised by comparison in the adapter. Each wraps a null
     * object.
     */
    companion object Sentinels {
        /**
         * Number of contacts shown before the view-more row when there are more than this.
         */
        private const val MEET_INVITE_CONTACT_LIMIT_SHOW_SIZE = 5
        val emptyItem = ContactInfo<String>(null)
        val inviteItem = ContactInfo<String>(null)
        val viewMoreItem = ContactInfo<String>(null)
    }
}
