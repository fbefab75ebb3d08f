/*
 * Feeds one chat section to a RecyclerView: position 0 is always the section header, and positions
 * 1 to n are the section's chats, shown only while the group is expanded. onCreateViewHolder picks
 * a header or chat layout from the view type. onBindViewHolder then sends the header to bindHeader
 * and shifts every other position down by one to index the chat list. Tapping the header flips the
 * group's isExpanded flag, which is shared state that getItemCount reads. toggleSection then
 * reports the inserted or removed range so the rows animate in step with the new count.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatGroup
import app.chatsearch.ChatItemViewHolder
import app.chatsearch.ChatListener
import app.chatsearch.ChatSelectionListener
import app.chatsearch.ClientChatGroup
import app.chatsearch.FlowChatGroup
import app.chatsearch.HttpStatusChatGroup
import app.chatsearch.OwnedChatGroup
import app.chatsearch.TeamChatGroup
import app.res.ColorRes
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.ViewIds2
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.widget.KeywordHighlighter
import agenda.dpToPx
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import kotlin.math.roundToInt

/**
 * itemData is a shared mutable group; its isExpanded flag decides the item count, so changing it
 * anywhere must be followed by matching notify calls.
 */
class ChatListAdapter(
    val itemData: ChatGroup,
    private val keyword: String,
    private val onChatClickListener: ChatListener?,
    private val onChatMenuItemClickListener: ChatSelectionListener?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_SECTION_HEADER = 100
        private const val TYPE_CHAT_ITEM = 200
    }

    private fun bindChatItem(
        holder: ChatItemViewHolder,
        chat: ChatWrapper,
    ) {
        // Chats are bound with inGroupMode set, and the search keyword is passed so the row can
        // highlight it.
        holder.chatItemView.bind(chat, keyword, onChatClickListener, onChatMenuItemClickListener, inGroupMode = true)
    }

    private fun bindHeader(holder: HeaderViewHolder) {
        val size = itemData.chats.size

        // Only team groups that are not non-client groups show the team cover view. A non-client
        // team group falls through to the plain icon path, where it still gets the team size and
        // drawable.
        if (itemData is TeamChatGroup && !(itemData as TeamChatGroup).isNonClientGroup) {
            holder.icon.visibility = View.GONE
            holder.teamIcon.visibility = View.VISIBLE
            ParticipantViewBinder.showStringResource(holder.teamIcon, (itemData as TeamChatGroup).teamId)
        } else {
            holder.icon.visibility = View.VISIBLE
            holder.teamIcon.visibility = View.GONE
            // Icon edge lengths are in dp, for example 18 for team or flow groups, 20 for status
            // groups and 16 otherwise. They are converted to pixels and rounded before use.
            val iconSize =
                when (itemData) {
                    is TeamChatGroup, is FlowChatGroup -> 18
                    is HttpStatusChatGroup -> 20
                    else -> 16
                }

            with(holder.icon) {
                // Assigning layoutParams back, not just changing its fields, makes the view apply
                // the new width and height.
                layoutParams = layoutParams.apply {
                    val dimension = dpToPx(iconSize.toFloat()).roundToInt()
                    width = dimension
                    height = dimension
                }
            }

            when (itemData) {
                is TeamChatGroup -> {
                    holder.icon.setImageResource(DrawableIds.icTeamGroup)
                }
                is OwnedChatGroup -> {
                    holder.icon.setImageResource(DrawableIds.icOwnedGroup)
                }
                is ClientChatGroup -> {
                    val id =
                        if ((itemData as ClientChatGroup).isNonClient()) {
                            DrawableIds.icNonClientGroup
                        } else {
                            DrawableIds.icClientGroup
                        }
                    holder.icon.setImageResource(id)
                }
                is FlowChatGroup -> {
                    val id =
                        if ((itemData as FlowChatGroup).isNonFlow()) {
                            DrawableIds.icNonFlowGroup
                        } else {
                            DrawableIds.icFlowGroup
                        }
                    holder.icon.setImageResource(id)
                }
                is HttpStatusChatGroup -> {
                    val id =
                        when ((itemData as HttpStatusChatGroup).status) {
                            100 -> DrawableIds.icStatus100
                            200 -> DrawableIds.icStatus200
                            300 -> DrawableIds.icStatus300
                            else -> DrawableIds.icStatusDefault
                        }
                    holder.icon.setImageResource(id)
                }
            }

            when {
                itemData is OwnedChatGroup -> {
                    holder.icon.clearColorFilter()
                }
                itemData.isHighlighted -> {
                    holder.icon.drawable.setTint(MaterialColors.getColor(holder.icon, ColorRes.highlightColor))
                }
                else -> {
                    holder.icon.drawable.setTint(MaterialColors.getColor(holder.icon, ColorRes.normalColor))
                }
            }
        }

        // The badge shows when at least one chat in the section has an unread count above zero,
        // whether the section is expanded or not.
        holder.unreadBadge.visibility =
            if (itemData.chats.any {
                    it.unreadCount > 0
                }
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

        if (keyword.isEmpty()) {
            holder.title.text = itemData.name
        } else {
            val highlighter = KeywordHighlighter()
            val color = MaterialColors.getColor(holder.title, ColorRes.keywordColor)
            // A fresh highlighter is built on each bind; style 0 and the theme's keyword color are
            // applied before highlighting the group name.
            highlighter.setStyle(0).setColor(color)
            highlighter.highlight(itemData.name, keyword).into(holder.title)
        }

        // The count shows the group's total number of chats even while the section is collapsed.
        holder.count.text = "(" + size + ")"
        // The arrow points down at 0 degrees when expanded and is turned 270 degrees when
        // collapsed.
        val rotation = if (itemData.isExpanded) 0F else 270F
        holder.arrow.rotation = rotation

        // The listener is replaced on every bind, so it captures the chat count from the latest
        // bind.
        holder.itemView.setOnClickListener {
            toggleSection(size, it)
        }
    }

    /**
     * The state is flipped before notifying so getItemCount already matches. For example,
     * collapsing a 3-chat section removes positions 1 to 3, and the count drops from 4 to 1. An
     * empty section only refreshes the header, and notifyItemChanged(0) redraws the arrow.
     */
    private fun toggleSection(
        newSize: Int,
        view: View,
    ) {
        itemData.isExpanded = !itemData.isExpanded

        if (newSize > 0) {
            if (itemData.isExpanded) {
                notifyItemRangeInserted(1, newSize)
            } else {
                notifyItemRangeRemoved(1, newSize)
            }
        }
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int {
        // Collapsed sections report a single item, the header.
        val size = if (itemData.isExpanded) itemData.chats.size else 0
        return size + 1
    }

    override fun getItemViewType(position: Int): Int =
        if (position == 0) {
            TYPE_SECTION_HEADER
        } else {
            TYPE_CHAT_ITEM
        }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        when (holder) {
            is HeaderViewHolder -> bindHeader(holder)
            is ChatItemViewHolder -> bindChatItem(holder, itemData.chats[position - 1])
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val holder =
            if (viewType == TYPE_SECTION_HEADER) {
                // Inflating with attachToRoot false leaves attaching the view to the RecyclerView
                // itself.
                val view = LayoutInflater.from(parent.context).inflate(LayoutRes.sectionHeader, parent, false)
                HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(LayoutRes.sectionChat, parent, false)
                ChatItemViewHolder(view)
            }

        return holder
    }

    /**
     * Looks up the header's child views once when the holder is created, so repeated binds reuse
     * them.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(ViewIds2.iv_icon)
        val teamIcon: MXCoverView = itemView.findViewById(ViewIds2.iv_team_icon)
        val unreadBadge: View = itemView.findViewById(ViewIds2.iv_unread_badge)
        val title: TextView = itemView.findViewById(ViewIds2.tv_title)
        val count: TextView = itemView.findViewById(ViewIds2.tv_count)
        val arrow: ImageView = itemView.findViewById(ViewIds2.iv_arrow)
    }
}
