/*
 * Shows two sections of binders in one RecyclerView: the flows list, then the member flows list,
 * then one footer row that always sits last. An entry with an empty board id in either list is
 * drawn as a section header instead of a binder row. setFlows replaces both lists and redraws
 * everything. bindFlow and bindMemberFlow fill the two row kinds and set clicks that open the
 * binder. The public keywords string is read at bind time to highlight text and to order member
 * names, so it should be set before the rows it applies to are bound.
 */
package app.actionitems

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.color.ThemeColors
import app.model2.BoardUser
import app.model2.UserBinder
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import app.util2.TimeFormatter
import app.util2.TransactionMessages
import app.util2.WorkflowUtil
import app.workspace.MepCoreManager
import com.belrazo.binder.ui.widget.KeywordHighlighter
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import java.util.Locale

class FlowListAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows 0 until flows.size come from here, and a row's position is its index in this list.
     */
    private val flows = ArrayList<UserBinder>()
    /**
     * Rows after the flows section, where the index is position minus flows.size.
     */
    private val memberFlows = ArrayList<UserBinder>()
    /**
     * One highlighter shared by all rows that styles keyword matches in titles and member lists.
     * It is configured once in init.
     */
    private val avatarBinder = KeywordHighlighter()

    /**
     * Search text used for highlighting and member ordering. Changing it does not trigger a redraw
     * by itself.
     */
    var keywords: String = ""
    /**
     * Read when the footer is bound: true shows its progress bar, false hides it.
     */
    var showMore: Boolean = false

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_FLOW = 1
        private const val TYPE_FLOW_COMPACT = 2
        private const val TYPE_LOAD_MORE = 3
    }

    init {
        // The highlight colour comes from the theme, with 0 passed as the fallback value.
        avatarBinder.setStyle(0).setHighlightColor(ThemeColors.getThemeColor(context, ColorRes.highlight_color, 0))
    }

    /**
     * Fills a full-size flow row. Every tag branch sets the tag's visibility because holders are
     * recycled and would otherwise keep the tag of the row they showed before.
     */
    private fun bindFlow(viewHolder: FlowViewHolder, flow: UserBinder) {
        ParticipantViewBinder.showBinderCoverForced(viewHolder.coverView, flow)
        avatarBinder.highlight(BinderUtil.getMeetTitle(flow), keywords).applyTo(viewHolder.titleView)
        viewHolder.unreadBadgeView.setUnreadCount(flow.feedUnreadCount.toLong())
        val flowData = flow.workflow
        if (flowData == null) {
            viewHolder.tagView.setVisibility(View.GONE)
        } else {
            // Tag precedence is overdue, then due soon, then your turn, else hidden. A due value
            // of 0 or less skips both date tags. A due time that TimeFormatter reports as soon
            // shows due soon even if it has already passed.
            val flowDue = WorkflowUtil.getFlowDueDate(flowData)
            val isDueSoon = flowDue > 0 && TimeFormatter.isDueSoon(flowDue)
            if (flowDue > 0L && flowDue <= System.currentTimeMillis() && !isDueSoon) {
                viewHolder.tagView.setVisibility(View.VISIBLE)
                viewHolder.tagView.showOverdue()
            } else if (isDueSoon) {
                viewHolder.tagView.setVisibility(View.VISIBLE)
                viewHolder.tagView.showDueSoon()
            } else if (WorkflowUtil.hasStepYourTurn(flowData)) {
                viewHolder.tagView.setVisibility(View.VISIBLE)
                viewHolder.tagView.showYourTurn()
            } else {
                viewHolder.tagView.setVisibility(View.GONE)
            }
        }

        viewHolder.subtitleView.setText(TransactionMessages.getBillStatus(flow))
        // The listener is reset on every bind so a click opens the binder now shown, not the one a
        // recycled holder showed before.
        viewHolder.itemView.setOnClickListener { openFlowOnClick(flow, it) }
    }

    /**
     * Open an existing flow on click
     */
    private fun openFlowOnClick(flow: UserBinder, view: View) {
        OpenChat(context, null).open(flow)
    }

    private fun bindMemberFlow(viewHolder: FlowCompactViewHolder, flow: UserBinder) {
        // Cover, title, badge and status come from the synced binder. If no binder is found, cover,
        // title and badge come from the flow itself.
        val binder = MepCoreManager.getInstance().conversationManager.getBinderById(flow.boardId)
        if (binder != null) {
            ParticipantViewBinder.showBinderCoverForced(viewHolder.cover, binder)
            viewHolder.title.setText(BinderUtil.getMeetTitle(binder))
            viewHolder.unreadBadge.setUnreadCount(binder.feedUnreadCount.toLong())
            // This status text is replaced below by the member list whenever the board has at
            // least one user.
            viewHolder.subtitle.setText(TransactionMessages.getBillStatus(binder))
        } else {
            ParticipantViewBinder.showBinderCoverForced(viewHolder.cover, flow)
            viewHolder.title.setText(BinderUtil.getMeetTitle(flow))
            viewHolder.unreadBadge.setUnreadCount(flow.feedUnreadCount.toLong())
        }

        // Bind the flow group members
        val participants = ArrayList(flow.innerBoard.users)
        var members = ""
        // Matched users are taken out first so they lead the list. Example: users Ann, Bob and Cid
        // with keywords "bo", where only Bob's fields contain it, give "Bob, Ann, Cid". With empty
        // keywords every user matches, so board order is kept.
        val itParticipants = participants.iterator()
        while (itParticipants.hasNext()) {
            val participant = itParticipants.next()
            if (matchesKeywords(participant, keywords)) {
                members += DisplayNameUtils.getDisplayName(participant) + ", "
                itParticipants.remove()
            }
        }

        // load other participants
        for (participant in participants) {
            members += DisplayNameUtils.getDisplayName(participant) + ", "
        }
        if (!TextUtils.isEmpty(members)) {
            // Drops the trailing ", " left by the loops. The list is empty only when the board has
            // no users.
            val flowMembers = members.substring(0, members.length - 2)
            viewHolder.subtitle.setVisibility(View.VISIBLE)
            avatarBinder.highlightText(flowMembers, keywords, true).applyTo(viewHolder.subtitle)
        } else {
            viewHolder.subtitle.setText("")
        }

        viewHolder.itemView.setOnClickListener { openMemberFlowOnClick(flow, it) }
    }

    /**
     * Open an existing member flow on click
     */
    private fun openMemberFlowOnClick(flow: UserBinder, view: View) {
        OpenChat(context, null).open(flow)
    }

    /**
     * Returns true when any identity field contains the keywords, ignoring case. The display name
     * is compared with the keywords as typed, and the other fields with the keywords stripped of
     * spaces, so "555 0100" becomes "5550100". Empty keywords match any participant, since every
     * string contains the empty string.
     */
    private fun matchesKeywords(participant: BoardUser, keywords: String): Boolean {
        if (DisplayNameUtils.getDisplayName(participant).lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))) {
            return true
        }
        var kw = keywords
        if (!TextUtils.isEmpty(kw)) {
            kw = Regex(" ").replace(kw, "")
        }

        val email = participant.email
        if (!TextUtils.isEmpty(email) && email.lowercase(Locale.getDefault()).contains(kw.lowercase(Locale.getDefault()))) {
            return true
        }
        val displayEmail = participant.displayEmail
        if (!TextUtils.isEmpty(displayEmail) && displayEmail.lowercase(Locale.getDefault()).contains(kw.lowercase(Locale.getDefault()))) {
            return true
        }
        val phoneNumber = participant.phoneNumber
        // Phone values are not lowercased, and only the keywords are.
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains(kw.lowercase(Locale.getDefault()))) {
            return true
        }
        val displayPhoneNumber = participant.displayPhoneNumber
        if (!TextUtils.isEmpty(displayPhoneNumber) && displayPhoneNumber.contains(kw.lowercase(Locale.getDefault()))) {
            return true
        }
        val uniqueId = participant.uniqueId
        if (!TextUtils.isEmpty(uniqueId) && uniqueId.lowercase(Locale.getDefault()).contains(kw.lowercase(Locale.getDefault()))) {
            return true
        }
        val displayId = participant.displayId
        return !TextUtils.isEmpty(displayId) && displayId.lowercase(Locale.getDefault()).contains(kw.lowercase(Locale.getDefault()))
    }

    /**
     * The extra 1 is the footer, so the count is never below 1, even with both lists empty.
     */
    override fun getItemCount(): Int {
        return flows.size + memberFlows.size + 1
    }

    /**
     * Example: 3 flows and 2 member flows give 6 rows. Positions 0 to 2 read flows, positions 3
     * and 4 read memberFlows[0] and memberFlows[1], and position 5 is the footer. An entry with an
     * empty board id becomes a header.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1) {
            return TYPE_LOAD_MORE
        }

        if (flows.size > 0 && position < flows.size) {
            if (!TextUtils.isEmpty(flows[position].boardId)) {
                return TYPE_FLOW
            }
        } else if (!TextUtils.isEmpty(memberFlows[position - flows.size].boardId)) {
            return TYPE_FLOW_COMPACT
        }

        return TYPE_HEADER
    }

    /**
     * A header's title depends on which section its position falls in, using the same split as
     * getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterViewHolder) {
            if (flows.size > 0 && position < flows.size) {
                holder.title.setText(StringRes.flows_title)
            } else {
                holder.title.setText(StringRes.member_flows_title)
            }
        } else if (holder is LoadMoreViewHolder) {
            holder.progressBar.setVisibility(if (showMore) View.VISIBLE else View.GONE)
        } else if (holder is FlowViewHolder) {
            val flow = flows[position]
            bindFlow(holder, flow)
        } else if (holder is FlowCompactViewHolder) {
            val memberFlow = memberFlows[position - flows.size]
            bindMemberFlow(holder, memberFlow)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_HEADER -> {
                val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_filter_title, parent, false)
                return FilterViewHolder(v)
            }

            TYPE_FLOW -> {
                val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_flows, parent, false)
                return FlowViewHolder(v)
            }

            TYPE_FLOW_COMPACT -> {
                val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_flows_filter, parent, false)
                return FlowCompactViewHolder(v)
            }

            TYPE_LOAD_MORE -> {
                val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_load_more, parent, false)
                return LoadMoreViewHolder(v)
            }
        }

        // Any unknown view type falls back to a footer row.
        val v = LayoutInflater.from(parent.context).inflate(LayoutRes.item_load_more, parent, false)
        return LoadMoreViewHolder(v)
    }

    /**
     * Replaces both sections. A null or empty first list leaves the flows section empty.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setFlows(newFlows: List<UserBinder>?, newMemberFlows: List<UserBinder>) {
        flows.clear()
        if (newFlows != null && newFlows.isNotEmpty()) {
            flows.addAll(newFlows)
        }
        memberFlows.clear()
        memberFlows.addAll(newMemberFlows)

        notifyDataSetChanged()
    }

    /**
     * Redraws every row even though only the footer's progress bar depends on this flag.
     */
    fun showLoadMore(isShow: Boolean) {
        showMore = isShow
        notifyDataSetChanged()
    }
}
