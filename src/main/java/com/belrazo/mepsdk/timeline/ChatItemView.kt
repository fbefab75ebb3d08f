package com.belrazo.mepsdk.timeline

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import app.chatsearch.ChatListener
import app.chatsearch.ChatSelectionListener
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import com.belrazo.binder.ui.widget.KeywordHighlighter

/**
 * One chat row of the timeline: the chat's name (the keyword marked), and below it the members the
 * search matched, or the unread count. A tap opens the chat; a long tap offers its settings.
 */
class ChatItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    var chat: ChatItem? = null
        private set

    init {
        orientation = VERTICAL
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        addView(titleView)
        addView(subtitleView)
    }

    fun bind(
        chat: ChatItem,
        keyword: String?,
        onChatClickListener: ChatListener?,
        onChatMenuItemClickListener: ChatSelectionListener?,
        inGroupMode: Boolean = false,
    ) {
        this.chat = chat
        // An unnamed chat (a sign file's draft board) is titled as the app titles chats: by its members.
        val name = chat.binder.displayName?.takeIf { it.isNotEmpty() } ?: BinderUtil.getMeetTitle(chat.binder)
        KeywordHighlighter().setStyle(Typeface.BOLD).highlight(name, keyword).into(titleView)
        titleView.setTypeface(null, if (chat.unreadCount > 0) Typeface.BOLD else Typeface.NORMAL)
        val members = chat.matchedMembers.map { DisplayNameUtils.getFullName(it) }
        subtitleView.text = when {
            members.isNotEmpty() -> KeywordHighlighter().highlightMatches(members, keyword, false).text
            chat.unreadCount > 0 -> chat.unreadCount.toString()
            else -> ""
        }
        subtitleView.visibility = if (subtitleView.text.isNullOrEmpty()) GONE else VISIBLE
        setOnClickListener { onChatClickListener?.onChatClicked(chat) }
        setOnLongClickListener {
            onChatMenuItemClickListener?.onChatSelected(chat)
            onChatMenuItemClickListener != null
        }
    }
}
