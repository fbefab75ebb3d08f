/*
 * Chat group for flow chats whose label names the flow kind, and which counts as non-client when
 * it is an instance flow or a non-flow group. The label is built by the companion before the
 * superclass is constructed.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

class FlowChatGroup(name: String, chats: List<ChatItem>, expanded: Boolean, templateName: String, isInstanceFlow: Boolean, isNonFlow: Boolean) : ChatGroup(name, chats, expanded, buildLabel(templateName, isInstanceFlow, isNonFlow)) {
    private val isInstanceFlow: Boolean
    private val isNonFlow: Boolean
    override fun isNonClient(): Boolean {
        return isInstanceFlow || isNonFlow
    }

    fun isNonFlow(): Boolean {
        return isNonFlow
    }

    companion object FlowLabelFactory {
        private fun buildLabel(templateName: String, isInstanceFlow: Boolean, isNonFlow: Boolean): String {
            // The non-flow check comes first, so a group flagged both ways gets "Non_Flow";
            // otherwise a template name "Sales" gives "Template_Flow_Sales".
            return if (isNonFlow) {
                "Non_Flow"
            } else if (isInstanceFlow) {
                "Instance_Flow"
            } else {
                "Template_Flow_$templateName"
            }
        }
    }

    init {
        this.isInstanceFlow = isInstanceFlow
        this.isNonFlow = isNonFlow
    }
}
