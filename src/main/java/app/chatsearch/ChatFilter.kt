/*
 * Holds six on/off timeline checks and two switches: one for whether the conversation-type checks
 * are offered, one for whether the type checks take part in matching. The list-name properties and
 * the has/is accessors all read and write the same six backing fields, so a check set under any
 * name is seen under every other. reset clears only the six checks. The Parcelable form writes all
 * eight booleans as ints in a fixed order, and CREATOR reads them back in that same order.
 */
package app.chatsearch

import android.os.Parcel
import android.os.Parcelable

/**
 * The timeline's filter: six checks set in TimelineFilterFragment (unread, client, internal,
 * direct, group, flow). The presenters read the same checks under their list names: unreadOnly,
 * showExternal (client chats), showWorkspaces (internal), showDirectChats, showGroupChats, showFlows.
 */
open class ChatFilter(
    var isUnreadChecked: Boolean = false,
    var isClientChecked: Boolean = false,
    var isInternalChecked: Boolean = false,
    var isDirectChecked: Boolean = false,
    var isGroupChecked: Boolean = false,
    var isFlowChecked: Boolean = false,
    /** Whether the conversation-type checks (direct, group, flow) are offered. */
    var isConversationFilter: Boolean = true,
    /** Whether the client/internal/flow type checks take part in matching. */
    var isTypeFilterSupported: Boolean = true,
) : Parcelable {

    /**
     * An alias with no storage of its own, so the filter screen and the presenters always see the
     * same value.
     */
    var unreadOnly: Boolean
        get() = isUnreadChecked
        set(value) { isUnreadChecked = value }

    var showExternal: Boolean
        get() = isClientChecked
        set(value) { isClientChecked = value }

    var showWorkspaces: Boolean
        get() = isInternalChecked
        set(value) { isInternalChecked = value }

    var showDirectChats: Boolean
        get() = isDirectChecked
        set(value) { isDirectChecked = value }

    var showGroupChats: Boolean
        get() = isGroupChecked
        set(value) { isGroupChecked = value }

    var showFlows: Boolean
        get() = isFlowChecked
        set(value) { isFlowChecked = value }

    /** No check is set. */
    val isReset: Boolean
        get() = !isUnreadChecked && !isClientChecked && !isInternalChecked && !isDirectChecked && !isGroupChecked && !isFlowChecked

    /**
     * True only when none of the six checks is set. The two switches do not count.
     */
    fun isDefault(): Boolean = isReset

    /**
     * Leaves isConversationFilter and isTypeFilterSupported as they are, so a reset filter still
     * offers the same checks. Afterwards isReset is true.
     */
    fun reset() {
        isUnreadChecked = false
        isClientChecked = false
        isInternalChecked = false
        isDirectChecked = false
        isGroupChecked = false
        isFlowChecked = false
    }

    fun isUnread(): Boolean = isUnreadChecked

    fun hasMeets(): Boolean = isClientChecked

    fun hasMembers(): Boolean = isInternalChecked

    fun hasChatFilter(): Boolean = isConversationFilter

    fun isOwnerOnly(): Boolean = isDirectChecked

    fun isArchivedOnly(): Boolean = isGroupChecked

    fun isPinnedOnly(): Boolean = isFlowChecked

    override fun describeContents(): Int = 0

    /**
     * Writes eight ints, each 1 or 0, in constructor-parameter order. createFromParcel depends on
     * this order and count, so the two lists must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        for (b in booleanArrayOf(isUnreadChecked, isClientChecked, isInternalChecked, isDirectChecked, isGroupChecked,
                isFlowChecked, isConversationFilter, isTypeFilterSupported)) {
            dest.writeInt(if (b) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatFilter> = object : Parcelable.Creator<ChatFilter> {
            override fun createFromParcel(source: Parcel): ChatFilter {
                // Reads exactly eight ints, and any non-zero value counts as true. Index i feeds
                // the i-th constructor parameter; for example, b[6] is isConversationFilter.
                val b = BooleanArray(8) { source.readInt() != 0 }
                return ChatFilter(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7])
            }

            override fun newArray(size: Int): Array<ChatFilter?> = arrayOfNulls(size)
        }
    }
}
