package com.belrazo.mepsdk.timeline

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chatsearch.ChatListUpdate
import app.chatsearch.ChatSearchManager
import app.chatsearch.ItemFilter
import app.client.SdkClient
import app.interactor.ListItems
import app.model2.UserBinder
import app.protocol.Request
import core.AppContext
import java.util.UUID

/**
 * The user's archived chats, read from the server page by page, and a search among them. Taking
 * chats out of the archive (deleteChats) sets state 1 while it runs, then 2 (done, the screen
 * closes), or -1 when it failed.
 */
class ConversationsViewModel : ViewModel() {

    private val progress = MutableLiveData(false)
    private val searchMode = MutableLiveData(false)
    private val chatUpdates = MutableLiveData<ChatListUpdate>()
    private val state = MutableLiveData(0)
    private val chats = ArrayList<ChatItem>()
    private var keyword = ""
    private var searchHasMore = false

    fun progress(): LiveData<Boolean> = progress

    fun searchMode(): LiveData<Boolean> = searchMode

    fun chatUpdates(): LiveData<ChatListUpdate> = chatUpdates

    fun state(): LiveData<Int> = state

    init {
        loadChats()
    }

    private fun loadChats() {
        progress.value = true
        val request = Request("READ_ARCHIVED_USERBOARD_BY_PAGINATION")
        request.setRequestId(UUID.randomUUID().toString())
        SdkClient.getInstance().sendRequest(request) { response, _ ->
            progress.postValue(false)
            if (response == null || !response.isSuccess) {
                return@sendRequest
            }
            val userId = AppContext.getInstance().currentUser().userId
            chats.clear()
            for (board in response.data.getList("boards")) {
                chats += ChatItem.create(UserBinder(userId, board.getString("id")), isLocal = false)
            }
            if (keyword.isEmpty()) {
                chatUpdates.postValue(ChatListUpdate(ArrayList(chats)))
            }
        }
    }

    fun canLoadMoreChats(): Boolean = false

    fun loadMoreChats() {
    }

    fun search(query: String) {
        keyword = query.trim().lowercase()
        searchMode.value = true
        val found = chats.filter { (it.binder.displayName ?: "").lowercase().contains(keyword) }
        searchHasMore = false
        chatUpdates.value = ChatListUpdate(found, true, true)
    }

    fun canLoadMoreSearch(): Boolean = searchHasMore

    fun loadMoreSearch() {
    }

    fun clearSearchResults() {
        keyword = ""
        searchMode.value = false
        chatUpdates.value = ChatListUpdate(ArrayList(chats))
    }

    /** Takes the chats out of the archive. */
    fun deleteChats(selection: List<ChatItem>) {
        if (selection.isEmpty()) {
            return
        }
        state.value = 1
        val request = Request("ARCHIVE_BOARD")
        request.setRequestId(UUID.randomUUID().toString())
        request.put("is_archive", false)
        request.put("boards", selection.map { it.binderId })
        SdkClient.getInstance().sendRequest(request) { response, _ ->
            if (response != null && response.isSuccess) {
                val ids = selection.map { it.binderId }.toSet()
                chats.removeAll { it.binderId in ids }
                state.postValue(2)
            } else {
                state.postValue(-1)
            }
        }
    }
}
