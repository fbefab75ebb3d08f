/*
 * Adapts the list of chats and tracks which are checked. chats backs the rows. selected is a
 * LiveData list of checked chats, compared by binderId rather than by object. updateItems swaps in
 * new chats and drops selections whose chat is gone. Binding recomputes each check box from
 * selected and rewires its listener. selectionMode only takes effect as rows are bound.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.chatsearch.UnarchivedChatViewHolder
import com.belrazo.binder.ui.widget.KeywordHighlighter
import com.belrazo.mepwl.R

/**
 * The archived chats list: each row has a check box; the checked chats are selectedChats. In
 * selection mode (the selection being applied) the boxes are disabled.
 */
class ChatAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val chats = ArrayList<ChatItem>()
    /**
     * Highlighted in each title when the row is bound.
     */
    private var keyword = ""
    /**
     * Starts as an empty list and is only set to non-null lists, which the !! reads rely on.
     */
    private val selected = MutableLiveData<List<ChatItem>>(emptyList())
    private var selectionMode = false

    fun selectedChats(): LiveData<List<ChatItem>> = selected

    fun isSelectionMode(): Boolean = selectionMode

    /**
     * Does not rebind rows; enabled boxes change as rows are next bound.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }

    /** A full update replaces the rows, otherwise the chats are appended. */
    @JvmOverloads
    fun updateItems(items: List<ChatItem>, keyword: String, isFullUpdate: Boolean = true) {
        if (isFullUpdate) {
            chats.clear()
        }
        chats.addAll(items)
        this.keyword = keyword
        val ids = chats.map { it.binderId }.toSet()
        // Prunes the selection to chats still listed. For example, with A and B selected, a full
        // update to [B, C] leaves only B.
        selected.value = selected.value!!.filter { it.binderId in ids }
    }

    override fun getItemCount(): Int = chats.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UnarchivedChatViewHolder(LayoutInflater.from(context).inflate(R.layout.home_unarchived_chat_item, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chat = chats[position]
        val row = holder as UnarchivedChatViewHolder
        // A null name is highlighted as an empty title.
        KeywordHighlighter().highlight(chat.binder.displayName ?: "", keyword).into(row.titleView)
        row.subtitleView.visibility = View.GONE
        row.coverView.visibility = if (chat.isFlow) View.GONE else View.VISIBLE
        row.archivedFlowCoverView.visibility = if (chat.isFlow) View.VISIBLE else View.GONE
        // The old listener is removed before the box is set, so restoring a recycled row's state
        // does not change the selection.
        row.checkBox.setOnCheckedChangeListener(null)
        row.checkBox.isChecked = selected.value!!.any { it.binderId == chat.binderId }
        row.checkBox.isEnabled = !selectionMode
        row.checkBox.setOnCheckedChangeListener { _, checked ->
            val now = selected.value!!.filter { it.binderId != chat.binderId }
            selected.value = if (checked) now + chat else now
        }
        // Tapping the row toggles the box, which fires the listener above.
        row.itemView.setOnClickListener { if (!selectionMode) row.checkBox.toggle() }
    }
}
