/*
 * Loads the groups a user can be assigned to, works out which of them the user already belongs to,
 * and saves a changed selection. loadClientGroups fills the shared lists groups, allTeamIds and
 * selectedTeamIds and reports progress through loadStatus. updateGroups compares the new selection
 * with selectedTeamIds and sends add and remove calls one after another, reporting through
 * saveStatus. Each network call is callback-based and is wrapped so the coroutine suspends until
 * the callback fires. updateGroups needs loadClientGroups to have finished first, so that
 * selectedTeamIds holds the current assignment.
 */
package app.clientgroup

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import resource.Resource
import app.event.BusEvent
import app.interactor.BinderMemberInteractor
import app.interactor.BizGroupInteractorImpl
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.UserTeamsInteractor
import app.model2.GroupMember
import app.model2.User
import app.model2.UserTeam
import com.google.gson.Gson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.io.IOException

class EditGroupAssignmentViewModel : ViewModel() {
    var user: User? = null
        set(value) {
            field = value
        }

    /**
     * Ids of loaded groups whose member list contains the user's id; updateGroups treats this as
     * the current assignment when it works out what to add and remove.
     */
    val selectedTeamIds: MutableList<String> = mutableListOf()
    /**
     * Ids of the groups returned by loadAllGroups only; the user's own groups that are merged into
     * groups are not added here.
     */
    val allTeamIds: MutableList<String> = mutableListOf()
    /**
     * One entry per team id, sorted by name once loading has finished.
     */
    val groups: MutableList<UserTeam> = mutableListOf()

    /**
     * Goes to REQUESTING when a load starts, then to COMPLETED or FAILED.
     */
    val loadStatus = MutableLiveData<Resource<Boolean>>()
    val saveStatus = MutableLiveData<Resource<Boolean>>()

    private val service: BinderMemberInteractor = UserTeamsInteractor()

    /**
     * Compares names without regard to case, so "alpha" sorts before "Beta".
     */
    val groupComparator = Comparator<UserTeam> { first, second ->
        first.name.compareTo(second.name, ignoreCase = true)
    }

    /**
     * Bridges the callback to a suspend call via service.removeMember. Any error resolves
     * false and stops updateGroups.
     */
    private suspend fun removeUser(user: User, group: UserTeam): Boolean {
        return suspendCancellableCoroutine { continuation ->
            service.removeMember(user, group, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }

            })
        }
    }

    /**
     * Same bridge via service.addMembers. Any error resolves false.
     */
    private suspend fun addUser(user: User, group: UserTeam): Boolean {
        return suspendCancellableCoroutine { continuation ->
            service.addMembers(listOf(user.userId), group, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }
            })
        }
    }

    /**
     * An error resumes with null rather than throwing, so a group whose members cannot be fetched
     * just counts as not assigned and does not fail the whole load.
     */
    private suspend fun loadGroupUsers(group: UserTeam): List<GroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            service.retrieveClientGroupMembersAndManagers(
                group,
                object : ResultCallback<List<GroupMember>> {
                    override fun onSuccess(response: List<GroupMember>?) {
                        continuation.resume(response)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        continuation.resume(null)
                    }

                },
                true
            )
        }
    }

    /**
     * Returns null on a null response and throws IOException on any error.
     */
    private suspend fun loadAllGroups():Collection<UserTeam>? {
       // subscribeTags() decides which source the groups come from.
       val org =  MyProfileInteractorImpl.getInstance().organization
        return if (org.subscribeTags()) {
            // keep only groups of type 20
            suspendCancellableCoroutine { continuation ->
                BizGroupInteractorImpl().subscribePublicTeams(object : ResultCallback<Collection<UserTeam>>{
                    override fun onSuccess(response: Collection<UserTeam>?) {
                        if(response != null) {
                            continuation.resume(
                                response.filter { it.groupType == 20 }

                            )
                        }else {
                            continuation.resume(null)
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        continuation.resumeWithException(IOException(message))
                    }
                })
            }
        }else {
           // Otherwise the groups come from service.loadAllMembers without filtering; an error
           // also becomes an IOException.
           suspendCancellableCoroutine<Collection<UserTeam>?> { continuation ->
               service.loadAllMembers(object : ResultCallback<Collection<UserTeam>> {
                   override fun onSuccess(response: Collection<UserTeam>?) {
                       continuation.resume(response)
                   }

                   override fun onError(errorCode: Int, message: String?) {
                       continuation.resumeWithException(IOException(message))
                   }
               })
           }

        }

    }

    /**
     * Sets saveStatus to REQUESTING at once, then does the network work inside viewModelScope.
     */
    fun updateGroups(newGroups: List<UserTeam>) {
        saveStatus.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            // Example: selectedTeamIds {a, b} and newGroups {b, c} give addedGroupIds {c} and
            // removedGroupIds {a}.
            val newGroupIds:List<String> = newGroups.map { it.teamId }
            // ids in the new selection that are not yet assigned
            val addedGroupIds = (newGroupIds.toSet() - selectedTeamIds.toSet())
            // assigned ids that are no longer in the new selection
            val removedGroupIds = selectedTeamIds.subtract(newGroupIds.toSet())
            // With no user, no add or remove calls are made, but the event is still posted and
            // saveStatus still ends COMPLETED.
            user?.let {loggedInUser->
                channelFlow {
                    addedGroupIds.forEach { groupId ->
                        UserTeam().apply {
                            this.teamId = groupId
                        }.let { group ->
                            if(!addUser(loggedInUser, group)) {
                                saveStatus.value = Resource(Resource.ResourceStatus.FAILED)
                                cancel()

                            }else {
                                send(true)
                            }

                        }
                    }
                    removedGroupIds.forEach { groupId ->
                        UserTeam().apply {
                            this.teamId = groupId
                        }.let { group ->
                            if(!removeUser(loggedInUser, group)) {
                                saveStatus.value = Resource(Resource.ResourceStatus.FAILED)
                                cancel()

                            }else {
                                send(true)
                            }

                        }
                    }
                }.collect{}

            }

            // The event carries the whole new id list as a JSON array under the key "groups", not
            // just the ids that changed.
            val json = Gson().toJson(newGroupIds)
            val event = BusEvent(236)
            // attach the selected group ids to the event
            val data = Bundle()
            data.putString("groups", json)
            event.bundle = data
            EventBus.getDefault().post(event)
            saveStatus.value = Resource(Resource.ResourceStatus.COMPLETED)
        }

    }

    /**
     * Clears all three lists first, so calling this again starts over instead of adding to old
     * results.
     */
    fun loadClientGroups() {
        selectedTeamIds.clear()
        allTeamIds.clear()
        groups.clear()
        loadStatus.value = Resource(Resource.ResourceStatus.REQUESTING)

        viewModelScope.launch {
            // groups the user already belongs to
            val groupsUserHasAccess = user?.userTeams

            // An IOException from either source sets FAILED and ends the coroutine with the lists
            // still empty; a successful null result goes on and ends COMPLETED with no groups.
            val allGroups = try {
                loadAllGroups()
            } catch (e: IOException) {
                loadStatus.value = Resource(Resource.ResourceStatus.FAILED)
                return@launch
            }

            // collect the ids of all groups
            allGroups?.map { it.teamId }?.let { groupIds->
                allTeamIds.addAll(groupIds)
            }
            // merge the user's own groups in, keeping one entry per team id
            if (groupsUserHasAccess!=null) {
                // allGroups comes first in the merge, so when an id is in both lists the entry
                // from allGroups is kept. Example: allGroups [A(id1)] and user groups [A'(id1),
                // B(id2)] give [A, B]. When allGroups is null, the user's own groups are not added
                // either.
                allGroups?.let { groups ->
                    val localGroups = groups+groupsUserHasAccess
                    val uniqueGroupIds = hashSetOf<String>()
                    // HashSet.add returns false for an id it has already seen, so the filter drops
                    // later duplicates and keeps the original order.
                    val uniqueGroups = localGroups.toList().filter { uniqueGroupIds.add(it.teamId) }
                    this@EditGroupAssignmentViewModel.groups.addAll(uniqueGroups)
                }

            } else {
                allGroups?.let {
                    groups.addAll(it)
                }
            }


            // determine if user is assigned to group
            for (group in groups) {
                // Runs one member request per group and waits for each before the next, so N
                // groups mean N calls made in turn.
                val boards = loadGroupUsers(group)
                if (boards != null) {
                    val userIds =  boards.map { it.userId }
                    // Membership is checked by userId in the group's member list; with no user
                    // this compares against null.
                    if (userIds.contains(user?.userId)) {
                        selectedTeamIds.add(group.teamId)
                    }
                }
            }
            // Sorting comes after the membership pass, so the sort order has no effect on which
            // ids end up in selectedTeamIds.
            groups.sortWith(groupComparator)

            // A failed group load ends as FAILED above, so reaching here ends as COMPLETED.
            loadStatus.value = Resource(Resource.ResourceStatus.COMPLETED)

        }

    }
}
