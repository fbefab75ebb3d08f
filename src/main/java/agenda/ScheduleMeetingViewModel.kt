/*
 * Holds the invitee list as LiveData and keeps each user's presence status current.
 * refreshPresence takes a snapshot of the user objects behind the list and requests their presence
 * in batches. Each successful batch and each pushed presence update increments loadedCount, which
 * observers treat as a signal to redraw. Adding users starts a new refresh, while clearing or
 * removing users does not. The view model receives pushed updates only after subscribePresence,
 * and it unregisters in onCleared.
 */
package agenda

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.PresenceInteractor
import app.interactor.ResultCallback
import app.model2.User as UserObject
import app.workspace.MepCoreManager
import app.workspace.PresenceManager
import contact.ContactInfo

class ScheduleMeetingViewModel : ViewModel(), PresenceManager.PresenceListener {
    private val usersLiveData = MutableLiveData<List<ContactInfo<*>>>()
    private val loadedCountLiveData = MutableLiveData<Int>()

    /**
     * Snapshot of the underlying user objects taken by refreshPresence; pushed presence data is
     * matched against it by user ID.
     */
    private val userObjects = ArrayList<UserObject>()

    private val presenceManager: PresenceManager = MepCoreManager.getInstance().presenceManager

    val users: LiveData<List<ContactInfo<*>>>
        get() = usersLiveData

    val loadedCount: LiveData<Int>
        get() = loadedCountLiveData

    val mutableLoadedCount: MutableLiveData<Int>
        get() = loadedCountLiveData

    override fun onPresenceUpdated(datas: Collection<PresenceInteractor.PresenceData>) {
        if (datas.isNotEmpty() && userObjects.isNotEmpty()) {
            for (data in datas) {
                val user = userObjects.firstOrNull { u -> u.getUserId() == data.userId }
                user?.setPresenceStatus(data.status)
            }
            // The counter advances only once it holds a number; while its value is null, ?.plus
            // keeps it null.
            loadedCountLiveData.value = loadedCount.value?.plus(1)
        }
    }

    fun addUsers(users: List<ContactInfo<*>>) {
        // Copies the current list so that observers receive a new list instance rather than a
        // mutated one.
        val newList = usersLiveData.value?.toMutableList() ?: mutableListOf()
        newList.addAll(users)
        usersLiveData.value = newList
        refreshPresence()
    }

    fun clearUsers() {
        usersLiveData.value = emptyList()
    }

    // The meet-edit page calls these under other names.
    fun addAll(users: List<ContactInfo<*>>) = addUsers(users)

    fun clear() = clearUsers()

    fun remove(user: ContactInfo<*>) = removeUser(user)

    fun getContactList(): LiveData<List<ContactInfo<*>>> = usersLiveData

    fun subscribePresence() {
        presenceManager.addListener(this)
    }

    fun refreshPresence() {
        userObjects.clear()

        val allUsers = usersLiveData.value ?: emptyList()
        if (allUsers.isNotEmpty()) {
            // Entries whose object is not a User are left out of both the snapshot and the
            // presence requests.
            val users = allUsers.mapNotNull { it.getObject() as? UserObject }
            userObjects.addAll(users)
            val size = users.size
            // Presence is requested in batches of at most 500 users
            val sublistSize: Int = 500
            // This is ceiling division: 1201 users give (1201 + 499) / 500 = 3 pages, covering
            // 0–500, 500–1000 and 1000–1201.
            val pageCount = (size + sublistSize - 1) / sublistSize

            for (page in 0..<pageCount) {
                val start = page * sublistSize
                val end = minOf(size, start + sublistSize)
                val sub = users.subList(start, end)
                presenceManager.fetchPresences(sub, object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        mutableLoadedCount.value = mutableLoadedCount.value?.plus(1)
                    }

                    override fun onError(errorCode: Int, message: String) {
                    }
                })
            }
        }
    }

    fun removeUser(user: ContactInfo<*>) {
        val newUsers = usersLiveData.value?.toMutableList() ?: mutableListOf()
        // Removes only the first entry equal to user; if there is no match, it reposts an
        // unchanged copy.
        newUsers.remove(user)
        usersLiveData.value = newUsers
    }

    override fun onCleared() {
        // Drops the registration made by subscribePresence so the presence manager no longer calls
        // this view model.
        presenceManager.removeListener(this)
        super.onCleared()
    }
}
