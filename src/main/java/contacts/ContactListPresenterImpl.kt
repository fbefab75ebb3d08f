/*
 * Builds the contact and team lists shown by the contact screen. searchAvailableClients asks the
 * presence manager for every presence, and QueryOnlineContactsCallback matches each one against
 * the group store, filters by keyword and domain setting, and sends users it cannot find locally
 * through batched queryClients calls on lifecycleScope. queryClients turns the callback-based
 * searchGroupMembers2 into a suspend call. Both the local and the fetched path end in sortByName
 * and presenter.showContacts. showTeams merges own and managed teams without duplicates before
 * passing them to the view.
 */
package contacts

import android.text.TextUtils
import androidx.lifecycle.LifecycleCoroutineScope
import app.interactor.BinderMemberInteractor
import app.interactor.Callback
import app.interactor.MyProfileInteractorImpl
import app.interactor.PresenceInteractor.PresenceData
import app.interactor.UserTeamsInteractor
import app.model2.GroupMember as ContactUser
import app.interactor.BizGroupInteractorImpl
import app.model2.User
import app.model2.UserTeam
import app.workspace.MepCoreManager
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ContactListPresenterImpl(val lifecycleScope: LifecycleCoroutineScope?) :
    BaseContactPresenter() {

    /**
     * One listener instance is passed to every subscribeManagedTeams call made by showTeams.
     */
    private val manageTeamsCallback = ManageTeamsListener()

    /**
     * Suspends until searchGroupMembers2 calls back; an error resumes with null instead of
     * throwing, so callers treat null as an empty batch.
     */
    private suspend fun queryClients(subList: List<String>) = suspendCancellableCoroutine<List<ContactUser>?> {
        val callback = ResumeContinuationCallback(it)
        BizGroupInteractorImpl().searchGroupMembers2(subList, callback)
    }

    override fun searchAvailableClients(keyword: String?, excludeBots: Boolean) {
        presenceManager.fetchAllPresences(
            QueryOnlineContactsCallback(
                keyword, this, excludeBots
            )
        )
    }

    /**
     * Personal users get clientsGroup passed through unchanged; other users get a merged list of
     * own and managed teams.
     */
    override fun showTeams(teams: List<UserTeam>, clientsGroup: List<UserTeam>) {
        Log.d(TAG, "handlerClientsGroup:$clientsGroup")

        // Merge own and managed teams, preferring the matching client group entries
        if (!MyProfileInteractorImpl.getInstance().currentUser.isPersonal) {
            if (userTeamService == null) {
                userTeamService = UserTeamsInteractor()
            }
            val groups = ArrayList<UserTeam>()
            // teamIds holds the ids already added, so each team lands in groups once; own teams A,
            // B, A and managed teams B, C give groups A, B, C in that order.
            val teamIds = mutableListOf<String>()
            val myTeams = userTeamService.getAllMembers()
            for (myTeam in myTeams) {
                if (!teamIds.contains(myTeam.teamId)) {
                    teamIds.add(myTeam.teamId)
                    // A client group with the same teamId replaces the team object but keeps its
                    // position in the list.
                    groups.add(clientsGroup.find { myTeam.teamId == it.teamId } ?: myTeam)
                }
            }
            val response = userTeamService.subscribeManagedTeams(manageTeamsCallback)

            Log.d(TAG, "retrieveManagedTeams response:$response")
            response.let {
                // Managed teams are merged after own teams, so an own team wins over a managed
                // team with the same id.
                for (managedTeam in response) {
                    if (!teamIds.contains(managedTeam.teamId)) {
                        teamIds.add(managedTeam.teamId)
                        groups.add(clientsGroup.find { managedTeam.teamId == it.teamId }
                            ?: managedTeam)
                    }
                }
            }
            Log.d(TAG, "teamIds:$teamIds")
            if (view != null) {
                Log.d(TAG, "groups:$groups")
                view.showTeamSplit(teams, groups)
            }
        } else {
            view?.showTeamSplit(teams, clientsGroup)
        }
    }

    /**
     * Bridges one Callback to one continuation; each callback object resumes it exactly once, with
     * either the list or null.
     */
    private class ResumeContinuationCallback(val cont: CancellableContinuation<List<ContactUser>?>) :
        Callback<List<ContactUser>> {
        override fun onSuccess(response: List<ContactUser>) {
            cont.resume(response)
        }

        override fun onError(errorCode: Int, message: String?) {
            cont.resume(null)
        }
    }

    private class QueryOnlineContactsCallback(
        private val keyword: String?,
        private val presenter: ContactListPresenterImpl,
        private val excludeBots: Boolean
    ) :
        Callback<List<PresenceData>> {

        override fun onSuccess(response: List<PresenceData>) {
            val isKeywordEmpty = TextUtils.isEmpty(keyword)
            // Ignore results that no longer match the current search mode
            if (isKeywordEmpty == presenter.searchMode) {
                return
            }
            // Results are only processed while contactType is EXTERNAL.
            if (presenter.contactType != ContactType.EXTERNAL) {
                return
            }
            val isCurrentCompanyDomain =
                !MepCoreManager.getInstance().groupManager.userSettings.allowExternalContacts()
            val list = ArrayList<User>()
            // linkedMapOf keeps the order of the presences; a repeated userId keeps a single entry
            // in the map, though onLineUserIds can still hold it twice.
            val dataMap = linkedMapOf<String, PresenceData>()
            val onLineUserIds = arrayListOf<String>()
            for (presenceData in response) {
                // Lookup order is getUser first, then getGroupMember, which marks the contact as
                // external; a miss in both defers the user to the remote query.
                var contact = presenter.groupStore.getUser(presenceData.userId)
                var isExternalContact = false
                if (contact == null) {
                    contact = presenter.groupStore.getGroupMember(presenceData.userId)
                    isExternalContact = true
                }
                if (contact != null) {
                    // External contacts are kept only when allowExternalContacts is false;
                    // internal contacts are always kept.
                    if (!isExternalContact || isCurrentCompanyDomain) {
                        if (TextUtils.isEmpty(keyword)) {
                            contact.presenceStatus = presenceData.status
                            list.add(contact)
                        } else if (matchesKeyword(keyword!!, contact)) {
                            contact.presenceStatus = presenceData.status
                            list.add(contact)
                        }
                    }
                } else {
                    dataMap[presenceData.userId] = presenceData
                    onLineUserIds.add(presenceData.userId)
                }
            }
            val currentUser = MyProfileInteractorImpl.getInstance().currentUser
            // The current user is appended when includeExternal is set and the user is valid,
            // subject to the same keyword match.
            if (presenter.includeExternal && currentUser.isValid) {
                if (!TextUtils.isEmpty(keyword)) {
                    if (matchesKeyword(keyword!!, currentUser)) {
                        list.add(currentUser)
                    }
                } else {
                    list.add(currentUser)
                }
            }
            // With nothing left to fetch, the list is sorted and shown at once without a
            // coroutine.
            if (dataMap.isEmpty()) {
                val sortedContacts = sortByName(list)
                presenter.showContacts(sortedContacts, excludeBots)
                return
            }
            // When lifecycleScope is null, the deferred users are never fetched and showContacts
            // is not called for this response.
            presenter.lifecycleScope?.launch {
                val allUsers = arrayListOf<User>()
                // Query the unknown online users in batches of 200
                flow {
                    // chunked(200) splits 450 ids into queries of 200, 200 and 50; each emit waits
                    // for its query, so the batches run one after another.
                    for (subList in onLineUserIds.chunked(200)) {
                        emit(presenter.queryClients(subList))
                    }
                }.collect {
                    it?.let {
                        allUsers.addAll(it)
                    }
                }
                for (data in dataMap.values) {
                    // Deferred users absent from every batch response are dropped without a
                    // message.
                    val contact = allUsers.firstOrNull { it.userId == data.userId }
                    contact?.let {
                        if (TextUtils.isEmpty(keyword)) {
                            contact.presenceStatus = data.status
                            list.add(contact)
                        } else if (matchesKeyword(keyword!!, contact)) {
                            contact.presenceStatus = data.status
                            list.add(contact)
                        }
                    }
                }
                val sortedContacts = sortByName(list)
                presenter.showContacts(sortedContacts, excludeBots)
            }
        }

        /**
         * A failure is only logged, and showContacts is not called.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                TAG,
                "queryOnlineContacts errorCode={},message={}",
                errorCode,
                message
            )
        }
    }

    private class ManageTeamsListener : BinderMemberInteractor.BinderMemberListener {
        override fun onMembersAdded(teams: Collection<UserTeam>) {
            Log.d(TAG, "onTeamsCreated, size=${teams.size}")
        }

        override fun onMembersUpdated(teams: Collection<UserTeam>) {
            Log.d(TAG, "onTeamsUpdated, size=${teams.size}")
        }

        /**
         * Removed teams are flagged to use the cache, while added and updated events are only
         * logged.
         */
        override fun onMembersRemoved(teams: Collection<UserTeam>) {
            Log.d(TAG, "onTeamsDeleted, size=${teams.size}")
            teams.forEach {
                it.setUseCache(true)
            }
        }

    }
}
