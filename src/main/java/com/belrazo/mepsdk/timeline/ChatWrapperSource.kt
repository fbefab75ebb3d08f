/*
 * Keeps a sorted set of ChatItem wrappers built from UserBinder events and relays each change to
 * its own ChatItem listeners. Subclasses supply the binder feed through subscribe and unsubscribe.
 * The first addListener call subscribes the private binderListener, and removing the last listener
 * unsubscribes and clears everything. binderListener turns each binder batch into ChatItems,
 * updates the set, then forwards the batch to every listener. Binders rejected by isAllowed are
 * never stored or forwarded on create, update or load.
 */
package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.model2.UserBinder
import app.interactor.ResultCallback
import app.res.FeatureConfig
import app.workspace.ObjectListener
import java.util.TreeSet

abstract class ChatWrapperSource(comparator: Comparator<ChatItem>) {

    companion object {
        /**
         * Sorts by descending priority, then descending rsvpStatus, then newest updatedTime first;
         * for example, priority 2 sorts before priority 1 whatever their times.
         */
        @JvmField
        val defaultComparator = Comparator<ChatItem> { chat1, chat2 ->
            var result = chat2.priority.compareTo(chat1.priority)
            if (result == 0) {
                result = chat2.binder.rsvpStatus.compareTo(
                    chat1.binder.rsvpStatus
                )
            }
            if (result == 0) {
                result = chat2.binder.updatedTime.compareTo(chat1.binder.updatedTime)
            }
            if (result == 0) {
                // Because 0 is never returned, the TreeSet treats no two items as equal, so items
                // with identical keys are all kept instead of the later one being dropped.
                result = -1 // - for equal value to accept dups in the "TreeSet"
            }
            result
        }

        /**
         * Puts pinned chats before unpinned ones, then applies the same ordering as
         * defaultComparator within each side.
         */
        @JvmField
        val pinnedFirstComparator = Comparator<ChatItem> { chat1, chat2 ->
            when {
                chat1.isPinned && !chat2.isPinned -> -1
                !chat1.isPinned && chat2.isPinned -> 1
                else -> {
                    var result = chat2.priority.compareTo(chat1.priority)
                    if (result == 0) {
                        result = chat2.binder.rsvpStatus.compareTo(
                            chat1.binder.rsvpStatus
                        )
                    }
                    if (result == 0) {
                        result = chat2.binder.updatedTime.compareTo(chat1.binder.updatedTime)
                    }
                    if (result == 0) {
                        result = -1 // - for equal value to accept dups in the "TreeSet"
                    }
                    result
                }
            }
        }

        private fun isAllowed(userBinder: UserBinder): Boolean {
            // With no restriction, every binder passes; under restriction, only binders that are
            // not inactive are kept.
            return !FeatureConfig.isRestricted() || !userBinder.isInactive
        }
    }

    private val chatWrappers = TreeSet(comparator)

    private val listeners = ArraySet<ObjectListener<ChatItem>>()

    fun getChatWrappers() = ArrayList(chatWrappers)

    fun addListener(listener: ObjectListener<ChatItem>) {
        val hadListeners = hasListeners()
        if (listeners.add(listener)) {
            // A later listener gets the current contents at once, while the first listener
            // triggers the subscription instead and gets no snapshot here. Adding a listener that
            // is already present does nothing.
            if (hadListeners) {
                // Invoke current state
                listener.onItemsLoaded(getChatWrappers())
            } else {
                // Subscribe only when 1st listener added
                subscribe(binderListener)
            }
        }
    }

    fun removeListener(listener: ObjectListener<ChatItem>) {
        listeners.remove(listener)
        if (!hasListeners()) {
            // Unsubscribe only when last listener removed
            stop()
        }
    }

    /**
     * Listeners are cleared as well as items, so after stop nothing is notified until addListener
     * subscribes again.
     */
    protected fun stop() {
        unsubscribe(binderListener)
        listeners.clear()
        chatWrappers.clear()
    }

    // Only for internal use
    private fun hasListeners() = !listeners.isEmpty()

    protected abstract fun subscribe(listener: ObjectListener<UserBinder>)

    protected abstract fun unsubscribe(listener: ObjectListener<UserBinder>)

    abstract fun hasMore(): Boolean

    abstract fun loadMore(callback: ResultCallback<Void?>)

    /**
     * Each callback iterates over a copy of listeners, so a listener may add or remove listeners
     * while being notified.
     */
    private val binderListener = object : ObjectListener<UserBinder> {
        override fun onItemsCreated(userBinders: MutableCollection<UserBinder>) {
            val created = ArrayList<ChatItem>(userBinders.size)
            for (userBinder in userBinders) {
                if (isAllowed(userBinder)) {
                    val wrapper = ChatItem.create(userBinder, isLocal = true)
                    chatWrappers.add(wrapper)
                    created += wrapper
                }
            }
            for (listener in ArrayList(listeners)) {
                listener.onItemsCreated(created)
            }
        }

        override fun onItemsUpdated(userBinders: MutableCollection<UserBinder>) {
            val updated = ArrayList<ChatItem>(userBinders.size)
            for (userBinder in userBinders) {
                // The old wrapper is removed first because the set is ordered by fields that may
                // have changed; re-adding the new wrapper puts it in its new position. A binder
                // that is no longer allowed is removed and not re-added.
                takeChatFor(userBinder)
                if (isAllowed(userBinder)) {
                    ChatItem.create(userBinder, isLocal = true).apply {
                        chatWrappers.add(this)
                        updated += this
                    }
                }
            }
            if (updated.isNotEmpty()) {
                for (listener in ArrayList(listeners)) {
                    listener.onItemsUpdated(updated)
                }
            }
        }

        override fun onItemsLoaded(userBinders: MutableCollection<UserBinder>) {
            val loaded = ArrayList<ChatItem>(userBinders.size)
            for ((position, userBinder) in userBinders.withIndex()) {
                if (isAllowed(userBinder)) {
                    // Only the first 128 binders of a batch (index 0 to 127) are created with
                    // isLocal true; index 128 and later get false.
                    val wrapper = ChatItem.create(userBinder, isLocal = position < 16 * 8)
                    chatWrappers.add(wrapper)
                    loaded += wrapper
                }
            }
            for (listener in ArrayList(listeners)) {
                listener.onItemsLoaded(loaded)
            }
        }

        override fun onItemsDeleted(userBinders: MutableCollection<UserBinder>) {
            val deleted = ArrayList<ChatItem>(userBinders.size)
            for (userBinder in userBinders) {
                // When no stored wrapper matches, a new one is created, so listeners still get one
                // item for each deleted binder.
                takeChatFor(userBinder)?.let {
                    deleted += it
                } ?: run {
                    deleted += ChatItem.create(userBinder, isLocal = false)
                }
            }
            for (listener in ArrayList(listeners)) {
                listener.onItemsDeleted(deleted)
            }
        }
    }

    private fun takeChatFor(userBinder: UserBinder): ChatItem? {
        // A linear scan with matches is used because the comparator never returns 0, so a TreeSet
        // lookup or remove by value cannot find an element. Only the first match is removed.
        val iterator = chatWrappers.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.matches(userBinder)) {
                iterator.remove()
                return next
            }
        }
        return null
    }
}
