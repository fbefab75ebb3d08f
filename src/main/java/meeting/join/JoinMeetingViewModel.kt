/*
 * Drives the join-meeting screen: each public call sets its LiveData to REQUESTING, calls a
 * repository, interactor or manager, and then writes COMPLETED or FAILED from the callback.
 * Screens observe these states and do not read return values. The waiting-room calls share
 * rosterState, and both create-user calls share createState, so the last result to arrive is the
 * one observers see. Meeting lookup splits on login state: signed-in users query directly, while
 * anonymous users go through a background task that also resets the theme and reloads settings.
 * Joining always waits for the default-group fetch to finish first, whatever its outcome, and
 * onCleared releases the binder repository.
 */
package meeting.join

import livedata.SingleLiveEvent
import app.interactor.Callback2
import theme.ThemeManager
import app.res.AppRegistry
import app.res.MepClientInternal as ClientInternal
import app.workspace.GroupManager
import app.workspace.MepCoreManager as CoreManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log
import resource.Resource
import app.model2.Group2 as Group
import app.model2.SessionRoster
import app.model2.UserBinder
import app.interactor.BinderRepository
import app.interactor.BinderTransactionService
import app.interactor.MyProfileInteractor
import app.interactor.ResultCallback
import executor.BackgroundExecutor

class JoinMeetingViewModel(
    private val binderInteractor: BinderRepository,
    private val groupManager: GroupManager,
    private val liveMeetManager: MeetManager,
    private val userBindersInteractor: BinderTransactionService,
    private val myProfileInteractor: MyProfileInteractor
) : ViewModel() {

    companion object {
        private const val TAG = "JoinMeetingViewModel"
    }

    /**
     * Written by both fetchWaitingRoomUsers and fetchLatestWaitingRoomUsers, so overlapping calls
     * can emit REQUESTING more than once before a result arrives.
     */
    val rosterState = MutableLiveData<Resource<List<SessionRoster>>>()

    private val rosterUsers = MutableLiveData<List<SessionRoster>>()
    private val rosterHistory = MutableLiveData<List<SessionRoster>>()
    private val rosterBackup = MutableLiveData<List<SessionRoster>>()

    val createState = MutableLiveData<Resource<Unit>>()
    val leaveState = MutableLiveData<Resource<Unit>>()

    val joinState = MutableLiveData<Resource<Unit>>()
    val userBinderState = MutableLiveData<Resource<UserBinder>>()
    val groupObjectEvent = SingleLiveEvent<Resource<Group>>()

    /**
     * The optional callback is told of the result only after rosterState is updated, so a caller
     * that passes null still sees the outcome through rosterState.
     */
    fun fetchWaitingRoomUsers(binderId: String, callback: ResultCallback<List<SessionRoster>>?) {
        Log.v(TAG, "fetchWaitingRoomUsers(), binderId=$binderId")
        rosterState.value = Resource(Resource.ResourceStatus.REQUESTING)
        binderInteractor.fetchSharedItemsByBinder(binderId, object : ResultCallback<List<SessionRoster>> {
            override fun onCompleted(response: List<SessionRoster>) {
                Log.v(TAG, "fetchWaitingRoomUsers() onCompleted, roster size = " + response.size)
                rosterState.value = Resource(response, Resource.ResourceStatus.COMPLETED)
                callback?.onCompleted(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "fetchWaitingRoomUsers() errorCode=$errorCode, message=$message")
                rosterState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
                callback?.onError(errorCode, message)
            }
        })
    }

    /**
     * Used as the fallback refresh in fetchLatestWaitingRoomUsers, which needs no per-call
     * callback.
     */
    fun reloadWaitingRoomUsers(binderId: String) {
        fetchWaitingRoomUsers(binderId, null)
    }

    /**
     * Checks the meeting through a template lookup as the anonymous user before loading the
     * roster. An ended meeting fails with code 106, and a 404 fails with code 404. Any other
     * error, including a failure to get the anonymous user, still reloads the roster. For example,
     * error 500 leads to reloadWaitingRoomUsers, which sets REQUESTING again and then the roster
     * result.
     */
    fun fetchLatestWaitingRoomUsers(meetingId: String, boardId: String, binderId: String) {
        Log.v(TAG, "fetchLatestWaitingRoomUsers(), meetingId=$meetingId, boardId=$boardId, binderId=$binderId")
        rosterState.value = Resource(Resource.ResourceStatus.REQUESTING)

        myProfileInteractor.getAnonymousUser(object : ResultCallback<String> {
            override fun onCompleted(response: String?) {
                // The anonymous user string can be null here and is passed to the template call as
                // it is.
                userBindersInteractor.createFromTemplate(meetingId, boardId, response, null, true, object : ResultCallback<UserBinder> {
                    override fun onCompleted(userBinder: UserBinder?) {
                        Log.v(TAG, "fetchLatestWaitingRoomUsers() queryMeetAnonymous onCompleted, meeting=$userBinder")
                        // A null userBinder is not treated as ended, so it falls through to a
                        // normal roster reload.
                        if (userBinder != null && userBinder.isMeetEnded) {
                            rosterState.value = Resource(Resource.ResourceStatus.FAILED, 106, null)
                        } else {
                            reloadWaitingRoomUsers(binderId)
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                        // Only 404 stops the flow, and it reports no message; every other code is
                        // treated as recoverable.
                        if (errorCode == 404) {
                            rosterState.value = Resource(Resource.ResourceStatus.FAILED, 404, null)
                        } else {
                            reloadWaitingRoomUsers(binderId)
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                // Failing to get the anonymous user skips the meeting check but still loads the
                // roster.
                reloadWaitingRoomUsers(binderId)
            }
        })
    }

    /**
     * Registers a waiting user by session code. createState is updated before the optional
     * callback is told, matching fetchWaitingRoomUsers.
     */
    fun createWaitingRoomUserWithSessionCode(sessionCode: String, name: String, email: String?, callback: ResultCallback<Void>?) {
        Log.d(TAG, "createWaitingRoomUserWithSessionCode(), sessionCode=$sessionCode")
        createState.value = Resource(Resource.ResourceStatus.REQUESTING)
        binderInteractor.createWaitingUser(sessionCode, name, email, object : ResultCallback<Void> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "createWaitingRoomUserWithSessionCode() onCompleted")
                createState.value = Resource(Resource.ResourceStatus.COMPLETED)
                callback?.onCompleted(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "createWaitingRoomUserWithSessionCode() errorCode=$errorCode, message=$message")
                createState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
                callback?.onError(errorCode, message)
            }
        })
    }

    /**
     * Releases the binder repository when the ViewModel is destroyed, so no binderInteractor call
     * should be made after this point.
     */
    override fun onCleared() {
        super.onCleared()

        binderInteractor.release()
    }

    /**
     * Same createState flow as createWaitingRoomUserWithSessionCode, but it adds the member by
     * binder id and reports only through LiveData.
     */
    fun createWaitingRoomUser(binderId: String, name: String, email: String?) {
        Log.d(TAG, "createWaitingRoomUser(), binderId=$binderId")
        createState.value = Resource(Resource.ResourceStatus.REQUESTING)
        binderInteractor.addBinderMember(binderId, name, email, object : ResultCallback<Void> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "createWaitingRoomUser() onCompleted")
                createState.value = Resource(Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "createWaitingRoomUser() errorCode=$errorCode, message=$message")
                createState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        })
    }

    /**
     * REQUESTING is set before the branch, so both the signed-in and the anonymous paths finish by
     * writing userBinderState. The signed-in path passes an empty string and a null argument to
     * createTransaction.
     */
    fun queryMeetingById(meetId: String) {
        Log.d(TAG, "queryMeetingById() meetId=$meetId")
        userBinderState.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (AppRegistry.isLoggedIn()) {
            userBindersInteractor.createTransaction(meetId, "", null, true, object : ResultCallback<UserBinder> {
                override fun onCompleted(userBinder: UserBinder?) {
                    Log.d(TAG, "queryMeetingById() onCompleted userBinder = $userBinder")
                    userBinderState.value = Resource(userBinder, Resource.ResourceStatus.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "queryMeetingById() errCode=$errorCode errMsg=$message")
                    userBinderState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
                }
            })
        } else {
            // The anonymous path runs on BackgroundExecutor rather than calling the interactor
            // directly.
            handleAnonymousMeeting(meetId)
        }
    }

    /**
     * The join is deferred until the default-group fetch returns, and the fetched group itself is
     * never used.
     */
    fun joinMeeting(sessionCode: String, name: String?, email: String?, password: String?) {
        Log.d(TAG, "joinMeeting(), sessionCode=$sessionCode")
        joinState.value = Resource(Resource.ResourceStatus.REQUESTING)
        // prepareMeet runs before joinMeetAnonymously inside the same Runnable, so the meet
        // manager is prepared before the join request starts.
        val actionButtonSeven = Runnable {
            liveMeetManager.prepareMeet(true, false)
            ClientInternal.joinMeetAnonymously(sessionCode, email, name, password, false, object :
                Callback2<Void?> {
                override fun onCompleted(aVoid: Void?) {
                    Log.d(TAG, "joinMeeting() onCompleted")
                    joinState.value = Resource(Resource.ResourceStatus.COMPLETED)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    Log.e(TAG, "joinMeeting() onError, errorCode=$errorCode, message=$errorMsg")
                    joinState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, errorMsg)
                }
            })
        }

        // the meeting is joined whether or not the default group could be fetched
        groupManager.fetchDefaultGroup(object : ResultCallback<Group> {
            override fun onCompleted(group: Group?) {
                actionButtonSeven.run()
            }

            override fun onError(errorCode: Int, message: String?) {
                actionButtonSeven.run()
            }
        })
    }

    fun leaveWaitingRoom(binderId: String) {
        Log.d(TAG, "leaveWaitingRoom(), binderId=$binderId")
        leaveState.value = Resource(Resource.ResourceStatus.REQUESTING)
        binderInteractor.leaveWaitingRoom(binderId, object : ResultCallback<Void> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "leaveWaitingRoom() onCompleted")
                leaveState.value = Resource(Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "leaveWaitingRoom() errorCode=$errorCode, message=$message")
                leaveState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        })
    }

    /**
     * Emits the resolved group once through groupObjectEvent, with no REQUESTING state first.
     */
    fun queryGroupObject(domain: String?) {
        Log.d(TAG, "queryGroupObject(), domain=$domain")

        // A null or empty domain short-circuits to the group already held by the core group
        // manager, with no network call.
        if (domain == null || domain.isEmpty()) {
            groupObjectEvent.value = Resource(CoreManager.getInstance().groupManager.group, Resource.ResourceStatus.COMPLETED)
            return
        }

        var fullDomain = domain
        if (!fullDomain.startsWith("http")) {
            fullDomain = "https://$fullDomain"
        }

        CoreManager.getInstance().groupManager.getGroupObject2(fullDomain, object :
            ResultCallback<Group> {
            override fun onCompleted(destGroup: Group?) {
                Log.d(TAG, "queryGroupObject() onCompleted")
                groupObjectEvent.value = Resource(destGroup, Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.w(TAG, "queryGroupObject() onError, errorCode=$errorCode, message=$message")
                groupObjectEvent.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        })
    }

    /**
     * Submits two separate background tasks: the session release first, then the meeting query.
     * userBinderState is set only when the query task reports it did not complete; otherwise the
     * query's own callbacks write the result.
     */
    private fun handleAnonymousMeeting(meetId: String) {
        scheduleRelease()

        val threadTaskCallback = object : BackgroundExecutor.Callback {
            override fun onPreExecute() {
            }

            // A completed task leaves userBinderState alone, because queryAnonymousMeeting's
            // callbacks have already set it or will set it.
            override fun onPostExecute(isThreadTaskCompleted: Boolean) {
                if (!isThreadTaskCompleted) {
                    // report failure if not completed
                    userBinderState.value = Resource(Resource.ResourceStatus.FAILED, 3000)
                }
            }

            override fun onCancelled() {
            }
        }
        BackgroundExecutor.execute({ queryAnonymousMeeting(meetId) }, threadTaskCallback, 10)
    }

    /**
     * Looks up the meeting as the anonymous user, with a null board and a false flag, unlike the
     * roster check in fetchLatestWaitingRoomUsers. A failure at either step ends in FAILED with
     * that step's code.
     */
    private fun queryAnonymousMeeting(meetId: String) {
        myProfileInteractor.getAnonymousUser(object : ResultCallback<String> {
            override fun onCompleted(response: String) {
                userBindersInteractor.createFromTemplate(meetId, null, response, null, false, object : ResultCallback<UserBinder> {
                    override fun onCompleted(userBinder: UserBinder?) {
                        Log.d(TAG, "queryMeetingAnonymous userBinder = {}", userBinder)
                        userBinderState.value = Resource(userBinder, Resource.ResourceStatus.COMPLETED)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "queryMeetingAnonymous errCode=$errorCode errMsg=$message")
                        userBinderState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "getAnonymousUser errCode=$errorCode errMsg=$message")
                userBinderState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        })
    }

    /**
     * Every callback method is a no-op, so whether releaseSession finishes or fails is never
     * reported to observers.
     */
    private fun scheduleRelease() {
        val threadTaskCallback = object : BackgroundExecutor.Callback {
            override fun onPreExecute() {
            }

            override fun onPostExecute(success: Boolean) {
            }

            override fun onCancelled() {
            }
        }
        BackgroundExecutor.execute({ releaseSession() }, threadTaskCallback, 10)
    }

    /**
     * Resets the theme and then reloads settings with a null argument. The returned group is
     * discarded, and errors are only logged.
     */
    private fun releaseSession() {
        ThemeManager.getInstance().reset()

        myProfileInteractor.loadSettings(null, object : ResultCallback<Group> {
            override fun onCompleted(group: Group?) {
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "fetchMockOrgId errorCode={},message={}", errorCode, message)
            }
        })
    }
}
