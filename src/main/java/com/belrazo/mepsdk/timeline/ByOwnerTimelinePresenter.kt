/*
 * Builds a by-owner grouping of visible chats and hands it to the listener as one result. Chats
 * are bucketed by owner user id into pinned-first sorted sets, and each bucket becomes a named
 * group after filterSection. The signed-in user's group is placed first, and the rest follow in
 * groupComparator order.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.GroupedSearchResult
import app.chatsearch.OwnedChatGroup
import app.res.StringRes
import app.util2.DisplayNameUtils
import core.AppContext
import java.util.TreeSet

class ByOwnerTimelinePresenter(listener: TimelineListener?, provider: ChatDataProvider) : AbstractChatListPresenter(listener, provider) {

    override fun notifyDataChanged() {
        val ownerGroups = LinkedHashMap<String, TreeSet<ChatItem>>()
        getVisibleChats(false).forEach {
            val owner = it.board.owner
            // External binders whose owner user is deleted get no section at all.
            if (it.binder.isExternal && owner.isBoardUserDeleted)
                return@forEach
            addChatToMap(ownerGroups, owner.userId, it)
        }

        val isExpanded = provider.isSearching
        var firstSection: OwnedChatGroup? = null
        var otherSections: TreeSet<OwnedChatGroup> = TreeSet<OwnedChatGroup>(AbstractChatListPresenter.groupComparator())
        for ((key, value) in ownerGroups) {
            // The owner is read from the first chat because every chat in a bucket was added under
            // that owner's user id.
            val owner = value.first().board.owner
            val formatedDisplayName = if (owner.isSignedInUser) {
                AppContext.getString(StringRes.owner_name_format, DisplayNameUtils.getFullName(owner))
            } else {
                DisplayNameUtils.getFullName(owner)
            }

            val chats = filterSection(value, formatedDisplayName)
            if (chats.isNotEmpty()) {
                val chatGroup = OwnedChatGroup(formatedDisplayName, chats, isExpanded, owner)
                // Only one first section is held; if more than one owner reported as signed in,
                // the last one would win.
                if (owner.isSignedInUser) {
                    firstSection = chatGroup
                } else {
                    // A TreeSet keeps only one of any groups the comparator reports as equal.
                    otherSections.add(chatGroup)
                }
            }
        }

        // The insertion order of this LinkedHashMap is the display order: the signed-in group,
        // then the sorted rest.
        val body = LinkedHashMap<String, OwnedChatGroup>()
        if (firstSection != null) {
            body[firstSection.owner.userId] = firstSection
        }
        for (section in otherSections) {
            body[section.owner.userId] = section
        }
        listener?.onModeDataUpdated(GroupedSearchResult(filterData, provider.keyword, searchState, body))
    }
}
