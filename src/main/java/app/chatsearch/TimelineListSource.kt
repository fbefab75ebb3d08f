/*
 * Supplies timeline conversations to ChatWrapperSource from the conversation manager of the
 * MepCoreManager singleton, ordered by the default comparator. Subscribing and unsubscribing add
 * and remove the same listener on that manager, and paging goes straight to its hasMore and
 * loadMore.
 */
package app.chatsearch

import app.interactor.ResultCallback
import app.model2.UserBinder
import app.workspace.MepCoreManager
import app.workspace.ObjectListener
import com.belrazo.mepsdk.timeline.ChatWrapperSource

class TimelineListSource : ChatWrapperSource(ChatWrapperSource.defaultComparator) {
    override fun subscribe(listener: ObjectListener<UserBinder>) {
        MepCoreManager.getInstance().getConversationManager().addListener(listener)
    }

    /**
     * Must receive the same listener passed to subscribe, or the registration stays on the
     * manager.
     */
    override fun unsubscribe(listener: ObjectListener<UserBinder>) {
        MepCoreManager.getInstance().getConversationManager().removeListener(listener)
    }

    override fun hasMore(): Boolean {
        return MepCoreManager.getInstance().getConversationManager().hasMore()
    }

    override fun loadMore(callback: ResultCallback<Void?>) {
        MepCoreManager.getInstance().getConversationManager().loadMore(callback)
    }
}
