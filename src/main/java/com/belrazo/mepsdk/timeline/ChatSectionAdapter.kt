package com.belrazo.mepsdk.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chatsearch.ChatItemViewHolder
import app.chatsearch.ChatListener
import app.chatsearch.ChatSelectionListener
import app.res.LayoutRes

/** A flat list of chat rows (the timeline's chats, or the chats a search matched). */
class ChatSectionAdapter(
    private val onChatClickListener: ChatListener?,
    private val onChatMenuItemClickListener: ChatSelectionListener?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val chats = ArrayList<ChatItem>()
    private var keyword: String? = null

    /** The chat shown as selected (the project open beside the list), if any. */
    var boardId: String? = null

    fun getChats(): List<ChatItem> = chats

    fun setChats(items: List<ChatItem>, keyword: String?, replace: Boolean) {
        if (replace) {
            chats.clear()
        }
        chats.addAll(items)
        this.keyword = keyword
    }

    fun addChats(items: List<ChatItem>) {
        chats.addAll(items)
    }

    override fun getItemCount(): Int = chats.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ChatItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.sectionChat, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chat = chats[position]
        (holder as ChatItemViewHolder).chatItemView.bind(chat, keyword, onChatClickListener, onChatMenuItemClickListener)
        holder.itemView.isActivated = chat.binderId == boardId
    }
}
