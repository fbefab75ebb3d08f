/*
 * Shows a read-only list of the participants of a meeting request, each with their role. The
 * launching Intent, built by createIntent, carries the contacts, a host id and assignee ids.
 * onCreate reads these into the activity's properties, sorts the contacts in place with the
 * comparator, and then attaches the inner adapter. The comparator and the adapter both read the
 * same three properties, so the extras must be read before the list is sorted or bound. The
 * adapter checks what kind of object each contact wraps (workflow role, team, user, Google contact
 * or local contact) and fills the avatar, title, subtitle, role label and indicators to match;
 * tapping a team's indicator opens that team's member list.
 */
package com.belrazo.binder.ui.meetingrequest

import base.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.util.SessionUtils
import app.interactor.MyProfileInteractorImpl
import app.model2.BoardUser
import app.model2.User
import app.model2.UserTeam
import app.model2.WorkflowRole
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.DisplayNameUtils
import app.util2.PhoneFormatUtils
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import contact.ContactInfo

class MeetRequestParticipantActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: ParticipantAdapter

    /**
     * Filled only from the launching Intent in onCreate and sorted in place there; the title count
     * and the adapter both read it.
     */
    var contacts: MutableList<ContactInfo<*>>? = null
        private set
    /**
     * Empty when not supplied. Depending on the row type, it is compared against user ids, team
     * group ids, team ids, workflow role variable references and local contact user ids.
     */
    var hostId: String = ""
        private set
    /**
     * Matched against the same kinds of ids as hostId; a row can match both, which gives it the
     * combined role label.
     */
    var assigneeIds: ArrayList<String> = ArrayList()
        private set

    /**
     * Orders the host first, then assignees, then the current user, then the rest by display name,
     * with null names last. Example with host "h", assignees ["a"], current user "m": ids m, a, h,
     * x named "Zed" and y named "Bob" sort as h, a, m, y, x.
     */
    private val comparator = Comparator<ContactInfo<*>> { lhs, rhs ->
        var lhsFirst: Int = -1
        var rhsFirst: Int = +1

        // The current user's id is fetched again for every comparison.
        val me = MyProfileInteractorImpl.getInstance().organization.userId

        // fall back to the local contact's name when there is no user id
        var lhsId = lhs.userId
        if (lhsId.isNullOrEmpty() && lhs.`object` is LocalContact) {
            lhsId = (lhs.`object` as LocalContact).name
        }

        var rhsId = rhs.userId
        if (rhsId.isNullOrEmpty() && rhs.`object` is LocalContact) {
            rhsId = (rhs.`object` as LocalContact).name
        }

        // host over assignee and me
        if (lhsId == hostId && rhsId != hostId) {
            return@Comparator lhsFirst
        }
        // Reached when both or neither side is the host; pairs that are both host fall through to
        // the assignee and self checks.
        if (lhsId != hostId && rhsId == hostId) {
            return@Comparator rhsFirst
        }

        // assignee over me
        if (assigneeIds.contains(lhsId) && !assigneeIds.contains(rhsId)) {
            return@Comparator lhsFirst
        }
        if (!assigneeIds.contains(lhsId) && assigneeIds.contains(rhsId)) {
            return@Comparator rhsFirst
        }

        // me over the rest
        if (lhsId == me && rhsId != me) {
            return@Comparator lhsFirst
        }
        if (lhsId != me && rhsId == me) {
            return@Comparator rhsFirst
        }

        // Final tiebreak: two null names compare equal, a null name sorts after a present one, and
        // otherwise String.compareTo orders them by UTF-16 code, so uppercase letters sort before
        // lowercase.
        val lhsName = lhs.displayName
        val rhsName = rhs.displayName
        when {
            lhsName == null && rhsName == null -> 0
            lhsName == null -> rhsFirst
            rhsName == null -> lhsFirst
            else -> lhsName.compareTo(rhsName)
        }
    }

    /**
     * The toolbar's navigation icon behaves like the system back button.
     */
    private fun onNavigationClick(v: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_meet_request_participant)

        val args = intent.extras
        if (args != null) {
            contacts = args.getParcelableArrayList("contacts")
            // Bundle.getString with a default returns "" both when the key is missing and when it
            // maps to null.
            hostId = args.getString("host_id", "")
            // A missing or null assignee list extra is read as an empty list.
            assigneeIds = args.getStringArrayList("assignee_id") ?: ArrayList()
        }
        // Sorting happens before the adapter is created, so the first layout already shows rows in
        // comparator order.
        if (contacts != null) {
            contacts!!.sortWith(comparator)
        }

        toolbar = findViewById<View>(ViewIds2.toolbar) as Toolbar
        // The toolbar must be installed as the action bar before supportActionBar is read just
        // below.
        super.setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
        toolbarTitle = toolbar.findViewById<View>(ViewIds2.toolbar_title) as AppCompatTextView
        var title = getString(StringRes.participants_title)
        // For three contacts this yields the participants title followed by " (3)"; a null list
        // shows " (0)".
        title = String.format("%s (%d)", title, if (contacts == null) 0 else contacts!!.size)
        toolbarTitle.setText(title)

        recyclerView = findViewById<View>(ViewIds2.recyclerView_participants) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ParticipantAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * Caches the item layout's subviews once per holder so that binding does not search the view
     * tree again.
     */
    internal inner class ParticipantViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val view: View
        val itemRoot: View
        private val layoutRoot: View
        val titleText: TextView
        val roleText: TextView
        val subtitleText: TextView
        val externalIndicator: ImageView
        val teamIndicator: ImageView
        val avatar: MXCoverView

        init {
            view = v
            itemRoot = v
            layoutRoot = v.findViewById(ViewIds2.layout_root)
            titleText = v.findViewById<View>(ViewIds2.tv_title) as TextView
            roleText = v.findViewById<View>(ViewIds2.tv_role) as TextView
            subtitleText = v.findViewById<View>(ViewIds2.tv_subtitle) as TextView
            externalIndicator = v.findViewById<View>(ViewIds2.external_indicator) as ImageView
            teamIndicator = v.findViewById<View>(ViewIds2.team_indicator) as ImageView
            avatar = v.findViewById<View>(ViewIds2.user_avatar) as MXCoverView
        }
    }

    internal inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

        /**
         * Casts the object to UserTeam and opens the member list for that team; it is only called
         * from the UserTeam branch of onBindViewHolder.
         */
        private fun openContactProfile(
            mActivity: MeetRequestParticipantActivity,
            `object`: Any,
            view: View
        ) {
            val userTeam = `object` as UserTeam
            mActivity.startActivity(TeamMemberListActivity.createIntent(mActivity, userTeam))
        }

        /**
         * A group-type BoardUser carries its team in statistics, and that team is what the member
         * list opens with. The launch goes through the outer activity's startActivity.
         */
        private fun openTeamMemberProfile(
            mActivity: MeetRequestParticipantActivity,
            `object`: Any,
            view: View?
        ) {
            val user = `object` as BoardUser
            val organization = user.statistics
            val intent = TeamMemberListActivity.createIntent(mActivity, organization)
            startActivity(intent)
        }

        override fun getItemCount(): Int {
            return contacts!!.size
        }

        /**
         * Holders are recycled, so subtitle visibility and the team indicator are reset first and
         * each branch then sets its own fields. The wrapped object's runtime type picks the
         * branch, and the first match wins.
         */
        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val contact = contacts!![position]
            val obj = contact.`object`
            holder.subtitleText.visibility = View.VISIBLE
            holder.teamIndicator.visibility = View.GONE
            // Workflow roles use variableReference as their id for host and assignee matching.
            if (obj is WorkflowRole) {
                val workflowRole = obj as WorkflowRole
                ParticipantViewBinder.showPersonCover(holder.avatar, workflowRole as User)
                holder.titleText.text = workflowRole.roleLabel
                holder.subtitleText.setText(getString(StringRes.workflow_role_label))
                holder.externalIndicator.visibility = View.GONE
                holder.teamIndicator.visibility = View.GONE
                // Role labels follow one precedence here and in the branches below: host and
                // assignee together give the combined "host | assignee" text, then host alone,
                // then assignee alone, and otherwise participant.
                if (workflowRole.variableReference == hostId && assigneeIds.contains(workflowRole.variableReference)) {
                    holder.roleText
                        .setText(
                        String.format(
                            "%s | %s",
                            getString(StringRes.host_role),
                            getString(StringRes.assignee_role)
                        )
                    )
                } else if (workflowRole.variableReference == hostId) {
                    holder.roleText.setText(getString(StringRes.host_role))
                } else if (assigneeIds.contains(workflowRole.variableReference)) {
                    holder.roleText.setText(getString(StringRes.assignee_role))
                } else {
                    holder.roleText.setText(getString(StringRes.participant_role))
                }
            } else if (obj is UserTeam) {
                val userTeam = obj as UserTeam
                ParticipantViewBinder.showResourceCover(holder.avatar, userTeam)
                holder.titleText.text = userTeam.groupName
                holder.externalIndicator.visibility =
                    if (userTeam.isAcdType) View.VISIBLE else View.GONE
                // memberCount both selects the plural form and fills the number, so 1 and 3 can
                // produce different wording. ACD teams use their own plural resource.
                holder.subtitleText.text = resources.getQuantityString(
                    if (userTeam.isAcdType) PluralsRes.acd_team_member_count else PluralsRes.team_member_count,
                    userTeam.memberCount,
                    userTeam.memberCount
                )
                // Restores full opacity, because a recycled holder may have been dimmed for a
                // pending user.
                holder.itemRoot.alpha = 1.0f

                if (userTeam.groupId == hostId && assigneeIds.contains(userTeam.groupId)) {
                    holder.roleText
                        .setText(
                        String.format(
                            "%s | %s",
                            getString(StringRes.host_role),
                            getString(StringRes.assignee_role)
                        )
                    )
                } else if (userTeam.groupId == hostId) {
                    holder.roleText.setText(getString(StringRes.host_role))
                } else if (assigneeIds.contains(userTeam.groupId)) {
                    holder.roleText.setText(getString(StringRes.assignee_role))
                } else {
                    holder.roleText.setText(getString(StringRes.participant_role))
                }
                holder.teamIndicator.visibility = View.VISIBLE
                // Each bind replaces the listener, so a recycled holder opens the team from its
                // current row.
                holder.teamIndicator.setOnClickListener {
                    openContactProfile(
                        this@MeetRequestParticipantActivity,
                        userTeam,
                        it
                    )
                }
            } else if (obj is User) {
                val user = obj as User
                var userId = user.userId
                // A group-type BoardUser is shown as a team. Its userId is replaced by teamId so
                // that host and assignee matching use the team's id.
                if (user is BoardUser && user.isGroupType()) {
                    ParticipantViewBinder.showItemCover(holder.avatar, user)
                    holder.titleText.text = user.teamName
                    holder.externalIndicator.visibility =
                        if (SessionUtils.isNotifiableItem(user.statistics)) View.VISIBLE else View.GONE
                    holder.subtitleText.text = resources.getQuantityString(
                        if (user.statistics.isAcdType) PluralsRes.acd_team_member_count else PluralsRes.team_member_count,
                        user.memberCount,
                        user.memberCount
                    )
                    holder.itemRoot.alpha = 1.0f

                    userId = user.teamId
                    holder.teamIndicator.visibility = View.VISIBLE
                    holder.teamIndicator.setOnClickListener {
                        openTeamMemberProfile(
                            this@MeetRequestParticipantActivity,
                            user,
                            it
                        )
                    }
                } else {
                    holder.teamIndicator.visibility = View.GONE
                    holder.titleText.text = DisplayNameUtils.getContactName(user)
                    holder.externalIndicator.visibility =
                        if (SessionUtils.isUnsupportedSession(user)) View.VISIBLE else View.GONE
                    val featureEnabled = FeatureConfig.isFeatureEnabled()
                    val featureBlocked = FeatureConfig.isFeatureBlocked()
                    // The avatar's third argument is true only when the feature is enabled, not
                    // blocked, and the user is not restricted.
                    ParticipantViewBinder.showItemWithSelf(
                        holder.avatar,
                        user,
                        (featureEnabled && !featureBlocked) && !user.isRestricted
                    )
                    // Pending users are shown at half opacity with a pending label in place of
                    // their session label.
                    if (user.isPending) {
                        holder.subtitleText.setText(StringRes.pending_label)
                        holder.itemRoot.alpha = 0.5f
                    } else {
                        holder.itemRoot.alpha = 1.0f
                        holder.subtitleText.text = SessionUtils.getSessionLabel(user)
                    }
                }
                // Here userId holds either the user's own id or, for group-type users, the team id
                // set above.
                if (userId == hostId && assigneeIds.contains(userId)) {
                    holder.roleText
                        .setText(
                        String.format(
                            "%s | %s",
                            getString(StringRes.host_role),
                            getString(StringRes.assignee_role)
                        )
                    )
                } else if (userId == hostId) {
                    holder.roleText.setText(getString(StringRes.host_role))
                } else if (assigneeIds.contains(userId)) {
                    holder.roleText.setText(getString(StringRes.assignee_role))
                } else {
                    holder.roleText.setText(getString(StringRes.participant_role))
                }
            } else if (obj is GoogleContact) {
                // Google contacts always get a generic title, their email as subtitle and the
                // participant role; they are never matched as host or assignee.
                val googleContact = obj as GoogleContact
                ParticipantViewBinder.showUriCoverDefault(holder.avatar, null)
                holder.titleText.setText(getString(StringRes.external_contact_title))
                holder.subtitleText.text = googleContact.email
                holder.roleText.setText(getString(StringRes.participant_role))
                holder.externalIndicator.visibility = View.GONE
            } else if (obj is LocalContact) {
                ParticipantViewBinder.showUriCoverDefault(holder.avatar, null)
                val localContact = obj as LocalContact
                // A named local contact shows its name with "-" as subtitle and is role-matched by
                // userId. An unnamed one shows a generic title, a phone number formatted from the
                // whole contact, and the participant role.
                if (!localContact.name.isNullOrEmpty()) {
                    holder.titleText.text = localContact.name
                    holder.subtitleText.text = "-"
                    if (localContact.userId == hostId && assigneeIds.contains(localContact.userId)) {
                        holder.roleText
                            .setText(
                            String.format(
                                "%s | %s",
                                getString(StringRes.host_role),
                                getString(StringRes.assignee_role)
                            )
                        )
                    } else if (localContact.userId == hostId) {
                        holder.roleText.setText(getString(StringRes.host_role))
                    } else if (assigneeIds.contains(localContact.userId)) {
                        holder.roleText.setText(getString(StringRes.assignee_role))
                    } else {
                        holder.roleText.setText(getString(StringRes.participant_role))
                    }
                } else {
                    holder.titleText.setText(getString(StringRes.external_contact_title))
                    holder.subtitleText.text = PhoneFormatUtils.formatContactPhone(contact)
                    holder.roleText.setText(getString(StringRes.participant_role))
                }
                holder.externalIndicator.visibility = View.GONE
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            // Inflating against the parent with attachToRoot false takes layout params from the
            // RecyclerView and leaves attaching to the RecyclerView.
            val view = LayoutInflater.from(this@MeetRequestParticipantActivity)
                .inflate(LayoutRes.item_meet_request_participant, parent, false)
            return ParticipantViewHolder(view)
        }

    }

    companion object {

        /**
         * Packs the extras that onCreate reads. userList is cast to ArrayList, so at runtime it
         * must be an ArrayList. A null assigneeIds is stored as null, which onCreate reads back as
         * an empty list.
         */
        fun createIntent(
            context: Context,
            userList: List<ContactInfo<*>>,
            hostId: String?,
            assigneeIds: List<String>?
        ): Intent {
            val intent = Intent(context, MeetRequestParticipantActivity::class.java)
            val args = Bundle()
            args.putParcelableArrayList(
                "contacts",
                userList as ArrayList<ContactInfo<*>>
            )
            // When hostId is null or empty, the first assignee stands in as host. For example,
            // hostId null with assignees ["u1","u2"] stores "u1", so u1's row shows "host |
            // assignee". If assigneeIds is also null, null is stored, and onCreate reads it back
            // as "".
            args.putString(
                "host_id",
                if (!hostId.isNullOrEmpty()) hostId else assigneeIds?.get(0)
            )
            args.putStringArrayList(
                "assignee_id",
                assigneeIds as ArrayList<String>?
            )
            intent.putExtras(args)
            return intent
        }
    }
}
