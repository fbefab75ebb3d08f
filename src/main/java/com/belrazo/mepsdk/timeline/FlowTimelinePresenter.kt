/*
 * Groups visible chats by workflow and sends the groups to the listener. Non-flow chats and flows
 * without a template name go into two reserved buckets, and every other flow goes into a bucket
 * named by its template. Each non-empty bucket becomes a FlowChatGroup, sorted by groupComparator
 * and keyed by the group's key in the result.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.FlowChatGroup
import app.chatsearch.GroupedSearchResult
import java.util.TreeSet

class FlowTimelinePresenter(
        listener: TimelineListener?,
        provider: ChatDataProvider,
        private val instanceFlowSectionName: String,
        private val nonFlowSectionName: String) : AbstractChatListPresenter(listener, provider) {

    override fun notifyDataChanged() {
        val flowGroups = LinkedHashMap<String, TreeSet<ChatItem>>()

        getVisibleChats().forEach {
            when {
                // The template name is only read for flow chats.
                !it.isFlow -> addChatToMap(flowGroups, NON_FLOW, it)
                else -> {
                    val templateName = it.binder.workflowTemplateName
                    // Both null and empty template names fall into the instance-flow bucket.
                    if (templateName.isNullOrEmpty()) {
                        addChatToMap(flowGroups, INSTANCE_FLOW, it)
                    } else {
                        addChatToMap(flowGroups, templateName, it)
                    }
                }
            }
        }
        val isExpanded = provider.isSearching
        val otherSections: TreeSet<FlowChatGroup> = TreeSet<FlowChatGroup>(AbstractChatListPresenter.groupComparator())
        for ((key, value) in flowGroups) {
            val isNonFlow = key == NON_FLOW
            val isInstanceFlow = key == INSTANCE_FLOW

            // The reserved keys are swapped for the section names passed to the constructor, so
            // the control-character keys are not used as names; template buckets use the template
            // name itself.
            val sectionName = when {
                isNonFlow -> nonFlowSectionName
                isInstanceFlow -> instanceFlowSectionName
                else -> key
            }
            val chats = filterSection(value, sectionName)
            if (chats.isNotEmpty()) {
                val chatGroup = FlowChatGroup(sectionName, chats, isExpanded,
                        if (isNonFlow || isInstanceFlow) "" else key, isInstanceFlow, isNonFlow)
                otherSections.add(chatGroup)
            }
        }
        val body = LinkedHashMap<String, FlowChatGroup>()
        for (section in otherSections) {
            body[section.key] = section
        }
        listener?.onModeDataUpdated(GroupedSearchResult(filterData, provider.keyword, searchState, body))
    }

    companion object {
        /**
         * The reserved bucket keys start with tab and carriage return; a template name equal to
         * either one would share that bucket.
         */
        private const val INSTANCE_FLOW = "\t\rInstance-Flow"
        private const val NON_FLOW = "\t\rNon-Flow"
    }
}
