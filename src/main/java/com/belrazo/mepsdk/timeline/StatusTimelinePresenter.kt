/*
 * Groups visible chats by their status category and sends the sorted groups to the listener.
 * Categories are used as string map keys while bucketing, then turned back into ints to pick a
 * section name. Each non-empty bucket becomes an HttpStatusChatGroup ordered by groupComparator.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.GroupedSearchResult
import app.chatsearch.HttpStatusChatGroup
import java.util.TreeSet

class StatusTimelinePresenter(
        listener: TimelineListener?,
        provider: ChatDataProvider,
        private val overdueSectionName: String,
        private val inprogressSectionName: String,
        private val completedSectionName: String,
        private val nonStatusSectionName: String) : AbstractChatListPresenter(listener, provider) {

    override fun notifyDataChanged() {
        // Known categories map to section names; for example, category 200 gets
        // inprogressSectionName.
        val statusSections = mapOf(
                100 to overdueSectionName,
                200 to inprogressSectionName,
                300 to completedSectionName,
                400 to nonStatusSectionName)
        val statusGroups = LinkedHashMap<String, TreeSet<ChatItem>>()
        getVisibleChats().forEach {
            addChatToMap(statusGroups, it.statusCategory.toString(), it)
        }
        val isExpanded = provider.isSearching
        val otherSections: TreeSet<HttpStatusChatGroup> = TreeSet<HttpStatusChatGroup>(AbstractChatListPresenter.groupComparator())
        for ((key, values) in statusGroups) {
            val category = key.toInt()
            // Any category outside 100, 200, 300 and 400, for example 250, falls back to the
            // non-status name.
            val sectionName = statusSections[category] ?: nonStatusSectionName
            val chats = filterSection(values, sectionName)
            if (chats.isNotEmpty()) {
                val chatGroup = HttpStatusChatGroup(sectionName, chats, isExpanded, category)
                otherSections.add(chatGroup)
            }
        }
        // If two sections share a key, the later one replaces the earlier one.
        val body = LinkedHashMap<String, HttpStatusChatGroup>()
        for (section in otherSections) {
            body[section.key] = section
        }
        listener?.onModeDataUpdated(GroupedSearchResult(filterData, provider.keyword, searchState, body))
    }

}
