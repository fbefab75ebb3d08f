package app.workflow

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.Board
import app.model2.BoardUser
import binder.members.MemberListener
import binder.members.MemberViewHolder

/**
 * description: Workflow Member Adapter
 */

internal class MemberAdapter(private val context: Context, private val binderObject: Board,
                             private val isGuest: Boolean,
                             private val listener: MemberListener?) : RecyclerView.Adapter<MemberViewHolder>() {
    /**
     * Together with pendingAssigneeIds, this is replaced only through updateMembers.
     */
    private val members: MutableList<BoardUser> = ArrayList()
    private val pendingAssigneeIds: MutableSet<String> = LinkedHashSet()

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): MemberViewHolder {
        return MemberViewHolder(viewGroup)
    }

    override fun onBindViewHolder(viewHolder: MemberViewHolder, position: Int) {
        val member = members[position]
        viewHolder.bind(context, member, binderObject, isGuest,
                pendingAssigneeIds.contains(member.getIdentifier()), listener)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    /**
     * Exposes the backing list itself, not a copy, so it reflects the latest updateMembers.
     */
    val memberList: List<BoardUser>
        get() = members

    /**
     * Replaces both the members and the pending set, then rebinds every row. The incoming set is
     * copied, so later changes to it by the caller don't show up here.
     */
    // The names the settings screen (ConversationSettingsFragment) calls these by.
    fun getMembers(): List<BoardUser> = memberList

    fun setMembers(items: List<BoardUser>, pendingActionAssigneeIds: Set<String>) =
        updateMembers(items, pendingActionAssigneeIds)

    @SuppressLint("NotifyDataSetChanged")
    fun updateMembers(items: List<BoardUser>, pendingActionAssigneeIds: Set<String>) {
        members.clear()
        members.addAll(items)

        pendingAssigneeIds.clear()
        pendingAssigneeIds.addAll(pendingActionAssigneeIds)
        notifyDataSetChanged()
    }

}
