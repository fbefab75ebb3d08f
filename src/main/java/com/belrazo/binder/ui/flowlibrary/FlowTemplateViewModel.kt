/*
 * Backs a workflow-template picker: it loads templates, or the contents of a selected template's
 * folder, through WorkflowLibraryInteractor and caches them in the templates and folderTemplates
 * lists. It then publishes sorted, deduplicated lists through two LiveData streams.
 * selectedTemplate chooses the mode: when it is set, refreshes and searches work on
 * folderTemplateListData, and when it is null they go through publishTemplates into
 * templateListData. A keyword search at the top level runs in viewModelScope, merging matches from
 * the local cache with a server search before sorting again. refreshList and the folder-mode
 * search only read the caches, so the matching retrieve call has to run first.
 */
package com.belrazo.binder.ui.flowlibrary

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import app.interactor.ListItems
import app.interactor.ResultCallback
import app.interactor.SearchRequestManager
import app.interactor.WorkflowLibraryInteractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model2.UserBinder
import java.util.Locale
import java.util.UUID

class FlowTemplateViewModel : ViewModel() {
    companion object {
        private val blankWorkspace = UserBinder("blank_workspace", "")

        fun getBlankWorkspace(): UserBinder {
            return blankWorkspace
        }

        /** The list's placeholder row is the blank workspace. */
        fun placeholderTemplate(): UserBinder = blankWorkspace
    }

    val templateListData = MutableLiveData<List<UserBinder>>()
    val folderTemplateListData = MutableLiveData<List<UserBinder>>()
    var selectedTemplate: UserBinder? = null

    /**
     * Filled only by retrieveTemplates, with one entry per dataID; refreshList republishes it when
     * no template is selected.
     */
    val templates = mutableListOf<UserBinder>()
    /**
     * Filled only by retrieveFolderTemplates and kept sorted by idComparator; it is the only
     * source for folder-mode refresh and search.
     */
    val folderTemplates = mutableListOf<UserBinder>()
    val requestManager = SearchRequestManager()
    val templateRepository = WorkflowLibraryInteractor()
    private var searchKeyword: String? = null
    /**
     * Held so that each new search can cancel the previous one before that one publishes a stale
     * result.
     */
    private var searchJob: Job? = null

    /**
     * Sorts A to Z ignoring case; names that are equal ignoring case fall back to a descending raw
     * comparison, so "beta" sorts before "Beta" because lowercase letters have higher code points.
     */
    private val nameComparator =
        ChainedNameComparator(NameComparator())
    /**
     * Orders by most recently used, then most recently modified (created time when modified is 0),
     * then most recently created; every step compares o2 against o1 with compareValues, so a
     * template with a null time sorts after one that has a time.
     */
    val idComparator: Comparator<UserBinder> =
        ChainedIdComparator(
            ChainedTimeComparator(
                CreatedTimeComparator()
            )
        )

    fun setSearchKeyword(keyword: String?) {
        searchKeyword = keyword
    }

    private fun shouldShowBlankWorkspace(): Boolean {
        return false
    }

    /**
     * Republishes the cached list for the current mode without a network call and reports success
     * at once.
     */
    private fun refreshList(callback: ResultCallback<Void>?) {
        if (selectedTemplate != null) {
            folderTemplateListData.value = folderTemplates.toList()
        } else {
            publishTemplates(templates, blankWorkspaceEnable = true, alwaysShowTitle = true)
        }
        callback?.onSuccess(null)
    }

    private suspend fun searchTemplates(keyword: String): List<UserBinder>? =
        suspendCancellableCoroutine { cont ->
            val requestId = UUID.randomUUID().toString()
            // Offset 0 and limit 1000 ask for one page, so at most 1000 server results take part
            // in a search.
            val criteria = ListItems.SearchCriteria(requestId)
                .setFlag(true)
                .setKeyword(keyword)
                .setOffset(0)
                .setLimit(1000)
            val callback = object : ResultCallback<ListItems.SearchResponse> {
                override fun onSuccess(data: ListItems.SearchResponse?) {
                    val items = data?.items()
                    cont.resume(items?.let { toUserBinders(it) }, null)
                }

                override fun onError(code: Int, message: String?) {
                    Log.e(
                        "FlowTemplateViewModel", "searchFromServer: errorCode=$code, message=$message"
                    )
                    // Resuming with null instead of failing lets the search go on with local
                    // matches only.
                    cont.resume(null, null)
                }
            }
            requestManager.search(criteria, callback)
        }

    /**
     * Output order does not depend on input order: only type-700 entries (by name) and then
     * type-200 entries (by idComparator) are kept, and any other type is dropped.
     */
    fun publishTemplates(
        dataList: List<UserBinder>,
        blankWorkspaceEnable: Boolean,
        alwaysShowTitle: Boolean
    ) {
        val resultList = mutableListOf<UserBinder>()
        val userTemplates = dataList.filter {
            it.isBoardType700
        }.sortedWith(nameComparator)
        val folderTemplates = dataList.filter {
            it.isBoardType200
        }.sortedWith(idComparator)

        if (shouldShowBlankWorkspace() && blankWorkspaceEnable) {
            resultList.add(0, getBlankWorkspace())
        }

        if (userTemplates.isNotEmpty()) {
            resultList.addAll(userTemplates)
        }
        if (folderTemplates.isNotEmpty()) {
            resultList.addAll(folderTemplates)
        }

        templateListData.value = resultList
    }

    /**
     * Keeps only entries whose type is "user_board", in the order they arrive.
     */
    fun toUserBinders(items: List<ListItems.ListItem>): List<UserBinder> {
        Log.d("FlowTemplateViewModel", "handlerSearchResult: $items")
        val resultList = mutableListOf<UserBinder>()
        items.forEach { listItem ->
            if (listItem.type == "user_board") {
                resultList.add(listItem.baseObject as UserBinder)
            }
        }
        return resultList
    }

    fun retrieveFolderTemplates(callback: ResultCallback<Void>?) {
        templateRepository.retrieveFolderTemplates(
            selectedTemplate,
            object : ResultCallback<List<UserBinder>> {
                override fun onSuccess(data: List<UserBinder>?) {
                    Log.d("FlowTemplateViewModel", "retrieveFolderTemplateList: ")
                    // Clearing first makes each reply replace the cache; null data still publishes
                    // an empty list and reports success.
                    folderTemplates.clear()
                    data?.apply {
                        forEach { template ->
                            if (folderTemplates.none { TextUtils.equals(it.dataID, template.dataID) }) {
                                folderTemplates.add(template)
                            }
                        }
                    }

                    folderTemplates.sortWith(idComparator)
                    // Publishes a copy so that later changes to the cache do not change the value
                    // observers already hold.
                    folderTemplateListData.value = folderTemplates.toList()
                    callback?.onSuccess(null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "FlowTemplateViewModel",
                        "retrieveFolderTemplateList: errorCode=$errorCode, message=$message"
                    )
                    // On error the cache and the LiveData keep their previous contents.
                    callback?.onError(errorCode, message)
                }
            })
    }

    fun retrieveTemplates(callback: ResultCallback<Void>?) {
        templateRepository.retrieveTemplates(object : ResultCallback<List<UserBinder>> {
            override fun onSuccess(data: List<UserBinder>?) {
                Log.d("FlowTemplateViewModel", "retrieveTemplates: ")
                templates.clear()
                data?.apply {
                    forEach { template ->
                        if (templates.none { TextUtils.equals(it.dataID, template.dataID) }) {
                            templates.add(template)
                        }
                    }
                }

                // Going through publishTemplates applies the type filter and the sorting to the
                // fresh cache.
                publishTemplates(templates, blankWorkspaceEnable = true, alwaysShowTitle = true)
                callback?.onSuccess(null)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    "FlowTemplateViewModel",
                    "retrieveTemplates: errorCode=$errorCode, message=$message"
                )
                callback?.onError(errorCode, message)
            }
        })
    }

    fun search(keyword: String, callback: ResultCallback<Void>?) {
        searchJob?.cancel()
        // The empty check runs before trimming, so a keyword of only spaces becomes an empty
        // filter that every local name contains.
        if (keyword.isEmpty()) {
            refreshList(callback)
        } else {
            val filter = keyword.trim().lowercase(Locale.ROOT)
            // In folder mode the search only filters the cached folder list in memory and never
            // queries the server.
            if (selectedTemplate != null) {
                folderTemplateListData.value =
                    folderTemplates.filter { baseTemplate ->
                        (baseTemplate.workflow?.name ?: "").contains(filter, ignoreCase = true)
                    }
                callback?.onSuccess(null)
            } else {
                searchJob = viewModelScope.launch {
                    // The server gets the untrimmed keyword, while local matching uses the
                    // trimmed, lowercased filter.
                    val userTemplateList = searchTemplates(keyword)
                    // Not limited by type here; publishTemplates later drops entries that are
                    // neither type 700 nor type 200.
                    val localUserTemplates = templateRepository.userTemplates.values.toList()
                        .filter {
                            val nameToCompare = if (it.isBoardType700) it.name else it.workflow?.name ?: ""
                            nameToCompare.contains(filter, ignoreCase = true)
                        }
                    val localFolderTemplates = templateRepository.folderTemplates.values.toList()
                        .filter {
                            it.isBoardType200
                        }
                    val folderTemplateResult = localFolderTemplates.filter {
                        val nameToCompare = if (it.isBoardType700) it.name else it.workflow?.name ?: ""
                        nameToCompare.contains(filter, ignoreCase = true)
                    }
                    // Local matches first, then server results, without duplicates
                    val resultList = mutableListOf<UserBinder>()
                    resultList.addAll(folderTemplateResult)
                    resultList.addAll(localUserTemplates)
                    userTemplateList?.apply {
                        resultList.addAll(this)
                    }

                    // distinctBy keeps the first entry for each dataID, so a local match wins over
                    // a server copy; because publishTemplates sorts everything again, the merge
                    // order only decides which duplicate survives.
                    publishTemplates(resultList.distinctBy { it.dataID }, blankWorkspaceEnable = false, alwaysShowTitle = true)
                    callback?.onSuccess(null)
                }
            }
        }
    }

    private class ChainedIdComparator(private val comparator: Comparator<UserBinder>) :
        Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            var value = comparator.compare(o1, o2)
            if (value == 0) {
                // Breaks ties by created time, newest first.
                val firstId = o2.workflow?.createdTime
                val secondId = o1.workflow?.createdTime
                value = compareValues(firstId, secondId)
            }
            return value
        }
    }

    private class ChainedTimeComparator(private val comparator: Comparator<UserBinder>) :
        Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            var value = comparator.compare(o1, o2)
            if (value == 0) {
                // A last modified time of 0 falls back to the created time
                var firstTime: Long? = o2.workflow?.lastModifiedTime
                if (firstTime == 0L) {
                    firstTime = o2.workflow?.createdTime
                }

                var secondTime: Long? = o1.workflow?.lastModifiedTime
                if (secondTime == 0L) {
                    secondTime = o1.workflow?.createdTime
                }
                value = compareValues(firstTime, secondTime)
            }
            return value
        }
    }

    private class CreatedTimeComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            // Newest last-used time first, and a null time sorts last.
            val firstTime = o2.workflow?.lastUsedTime
            val secondTime = o1.workflow?.lastUsedTime
            return compareValues(firstTime, secondTime)
        }
    }

    private class ChainedNameComparator(private val comparator: Comparator<UserBinder>) :
        Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            var value = comparator.compare(o1, o2)
            if (value == 0) {
                value = compareValues(o2.name, o1.name)
            }
            return value
        }
    }

    private class NameComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            // Locale.ROOT keeps the case folding the same on every device locale.
            return o1.name.lowercase(Locale.ROOT)
                .compareTo(o2.name.lowercase(Locale.ROOT))
        }
    }
}
