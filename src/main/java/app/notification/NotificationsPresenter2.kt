/*
 * Shows the user's notification feed and turns taps on notifications into opened boards, meets,
 * workflow steps and the objects inside boards. onCreated sets up the notification manager and the
 * team interactor. attachView then loads the user's teams into the teams list and only afterwards
 * registers this presenter as a notification listener, so item callbacks find the teams already
 * cached (or left as they were if the fetch failed). Item callbacks filter with
 * isChatNotification, fetch the matching user binders in the bound coroutine scope and hand both
 * to the view. Opening an object runs fetchBinder, then openEntity with a PendingRequest, then one
 * of the open methods, which open the board and act once a chat or project activity appears.
 */
package app.notification

import parcel.ParcelUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.interactor.Callback2
import app.request.PendingRequest
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.call.util.MeetUtil
import app.chat.ChatController
import app.core.InteractorFactory
import app.core.ObjectCache
import app.interactor.BinderController
import app.interactor.BinderMemberInteractor
import app.interactor.Callback
import app.interactor.ResultCallback
import app.interactor.UserTeamsInteractor
import app.model2.BaseObject
import app.model2.Binder2
import app.model2.BinderInfo
import app.model2.FlowItem
import app.model2.Notification2
import app.model2.Transaction
import app.model2.TodoItem
import app.model2.UserBinder
import app.model2.UserTeam
import app.model2.WorkflowStep
import app.placeholder.ProjectActivity
import app.res.AppRegistry
import app.res.MepClientInternal
import app.res.StringRes
import app.util2.ActivityAction
import app.util2.ActivityWatcher
import app.workspace.MepCoreManager
import app.workspace.ObjectListener
import app.workspace.UserNotificationManager
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.domain.OpenChat.ChatActivity
import com.belrazo.util.Log
import dialog.AlertDialogBuilder

class NotificationsPresenter2 : NotificationsPresenter, ObjectListener<Notification2>, BinderMemberInteractor.BinderMemberListener {
    /**
     * Nullable so detachView can drop it; every callback reaches it through ?. so results that
     * arrive after detach are silently ignored.
     */
    var view: NotificationsView? = null
        private set
    /**
     * Assigned in onCreated; any method that touches it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mUserNotificationManager: UserNotificationManager
    /**
     * Created in onCreated with this presenter as its member listener, and released in cleanup.
     */
    private lateinit var userTeamsInteractor: BinderMemberInteractor

    /**
     * Turns the callback-based batch fetch into a suspend call that never throws: onError resumes
     * with the still-empty list, so callers always get a list, possibly shorter than ids.
     */
    private suspend fun fetchUserBinders(ids: List<String>): List<UserBinder> = suspendCancellableCoroutine { continuation ->
        val binders = mutableListOf<UserBinder>()
        MepCoreManager.getInstance().conversationManager.fetchUserBindersByIds(ids, object : ResultCallback<Collection<UserBinder>> {
            override fun onSuccess(result: Collection<UserBinder>?) {
                // A null result leaves the list empty rather than failing.
                result?.let { binders.addAll(it) }
                continuation.resume(binders, null)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                continuation.resume(binders, null)
            }
        })
    }

    /**
     * Loads every team and resumes with the first whose groupId equals clientGroupId; it resumes
     * with null when none matches or the load fails.
     */
    private suspend fun fetchTeam(clientGroupId: String): UserTeam? = suspendCancellableCoroutine { continuation ->
        UserTeamsInteractor().loadAllMembers(object : ResultCallback<Collection<UserTeam>> {
            override fun onSuccess(result: Collection<UserTeam>?) {
                continuation.resume(result?.firstOrNull { it.groupId == clientGroupId }, null)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                continuation.resume(null, null)
            }
        })
    }

    /**
     * Stops notification events and releases the team interactor; both lateinit fields must
     * already be set by onCreated.
     */
    override fun cleanup() {
        mUserNotificationManager.removeNotificationListener(this)
        userTeamsInteractor.release()
    }

    override fun detachView() {
        view = null
    }

    /**
     * Loading is shown here and hidden later by onItemsLoaded, which only arrives after the
     * listener is added in either branch below.
     */
    override fun attachView(view: NotificationsView?) {
        this.view = view
        view?.showLoading()
        userTeamsInteractor.fetchMyTeams(object : ResultCallback<Collection<UserTeam>> {
            override fun onSuccess(result: Collection<UserTeam>?) {
                // The list is cleared before refilling so a second attach does not duplicate
                // teams; on error the old contents stay.
                teams.clear()
                result?.let { teams.addAll(it) }
                mUserNotificationManager.addNotificationListener(this@NotificationsPresenter2)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                mUserNotificationManager.addNotificationListener(this@NotificationsPresenter2)
            }
        })
    }

    override fun confirmNotification(notification: Notification2) {
        // Success needs no UI work here; the manager's update callbacks refresh the list.
        mUserNotificationManager.dismissNotification(notification, object : Callback<Void> {
            override fun onSuccess(result: Void?) {

            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                // The second argument is whether the error code equals 3000, letting the view pick
                // its dialog variant.
                view?.showAcceptDialog(notification, errorCode == 3000)
            }
        })
    }

    override fun skipNotifications() {
        // Uses the current time as the cutoff, so every notification created before this call is
        // dismissed in one request.
        mUserNotificationManager.dismissNotificationsBefore(System.currentTimeMillis(), object : Callback<Void> {
            override fun onSuccess(result: Void?) {

            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.showErrorDialog(errorCode == 3000)
            }
        })
    }

    override fun openBaseObject(baseObject: BaseObject?, notification: Notification2) {
        // fetchBinder or openEntity hides this loading state on every branch that ends the flow.
        view?.showLoading()
        fetchBinder(notification.boardID, baseObject, notification)
    }

    override fun openWorkflowStep(workflowStep: WorkflowStep, notification: Notification2) {
        view?.showLoading()
        // Confirms the board still resolves for this user before opening chat; a null result means
        // it is gone and shows the unavailable dialog instead.
        MepCoreManager.getInstance().conversationManager.fetchUserBinderById(notification.boardID, object : ResultCallback<UserBinder> {
            override fun onSuccess(result: UserBinder?) {
                if (result == null) {
                    view?.hideLoading()
                    view?.showUnavailableDialog(notification)
                } else {
                    view?.hideLoading()
                    val bundle = Bundle()
                    val vo = WorkflowStepVO()
                    // The step is copied into a WorkflowStepVO and parcel-wrapped under the key
                    // "WorkflowStepVO" so the opened chat receives it in its bundle.
                    vo.copyFrom(workflowStep)
                    bundle.putParcelable("WorkflowStepVO", ParcelUtil.wrap(vo))
                    MepClientInternal.openChat(notification.boardID, 0, bundle, null)
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.hideLoading()
                view?.showRetryDialog(workflowStep, notification, errorCode == 3000)
            }
        })
    }

    override fun getTeamForNotification(userNotification: Notification2, scope: CoroutineScope): UserTeam? {
        if (userNotification.type == "GMGM") {
            var team: UserTeam? = null
            scope.launch {
                team = fetchTeam(userNotification.teamID)
            }
            return team
        } else {
            // Other types resolve against the cached teams list filled by attachView and
            // onMembersAdded; no groupId match gives null.
            return teams.find {
                userNotification.teamID == it.groupId
            }
        }
    }

    override fun findRelation(userId: String): BinderInfo? {
        return MepCoreManager.getInstance().groupStore.getBinderInfo(userId)
    }

    companion object {
        /**
         * Decides which notifications the feed shows: dismissed ones always return false, each
         * listed type returns true, and any unlisted type returns false.
         */
        fun isChatNotification(ntf: Notification2): Boolean {
            if (ntf.isDismissed) {
                return false
            }
            return when (ntf.type) {
                "GMGM" -> {
                    true
                }

                "TREM" -> {
                    true
                }

                "TRPM" -> {
                    true
                }

                "SPRM" -> {
                    true
                }

                "GAMM" -> {
                    true
                }

                "TASM" -> {
                    true
                }

                "TADM" -> {
                    true
                }

                "TDAM" -> {
                    true
                }

                "SADM" -> {
                    true
                }

                "SDAM" -> {
                    true
                }

                "TBDM" -> {
                    true
                }

                "SBDM" -> {
                    true
                }

                "TPRM" -> {
                    true
                }

                "TRAM" -> {
                    true
                }

                "UCASM" -> {
                    true
                }

                "UCAIM" -> {
                    true
                }

                "TRADM" -> {
                    true
                }

                "TRBDM" -> {
                    true
                }

                "TRPRM" -> {
                    true
                }

                "TRROM" -> {
                    true
                }

                "BIRMM" -> {
                    true
                }

                "BORMM" -> {
                    true
                }

                "MTOM" -> {
                    true
                }

                "GIM" -> {
                    true
                }

                "BTOM" -> {

                    // This type is shown only for a live board whose type is empty or workflow;
                    // for example an unarchived board with boardType "" passes, while the same
                    // board once archived does not.
                    if (ntf.isBoardDeleted || ntf.isBoardArchived) {
                        false
                    } else {
                        ntf.boardType.isEmpty() ||
                                ntf.boardType == "BOARD_TYPE_WORKFLOW"
                    }
                }

                "SHM" -> {
                    true
                }

                "MBM" -> {
                    true
                }

                "SAM" -> {
                    true
                }

                "BARM" -> {
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Holds the in-flight object fetch; openEntity and every completion path cancel it first, so
     * at most one is kept.
     */
    private var pendingRequest: PendingRequest? = null
    private fun openEntity(baseObject: BaseObject?, notification: Notification2, isWorkflow: Boolean) {
        // Cancels any earlier fetch so a quick second tap cannot open two objects.
        dismissPendingOperation()
        var sequence: Long = 0
        var type = ""
        if (baseObject is TodoItem) {
            sequence = notification.todoSequence
            type = "todo"
        } else if (baseObject is Binder2) {
            sequence = notification.signatureSequence
            type = "signature"
        } else if (baseObject is Transaction) {
            sequence = notification.transactionSequence
            type = "transaction"
        }
        pendingRequest = PendingRequest(notification.boardID, type, sequence, object : ResultCallback<BaseObject> {
            override fun onSuccess(data: BaseObject?) {
                dismissPendingOperation()
                // Workflow boards open at sequence 0 instead of the notification's own sequence.
                val seq = if (isWorkflow) 0 else notification.sequence
                if (data == null) {
                    view?.hideLoading()
                    if (isWorkflow) {
                        // On a workflow board a missing object still opens the board and shows the
                        // dialog from openBinder; elsewhere the user gets the unavailable dialog.
                        openBinder(notification.boardID)
                    } else {
                        view?.showUnavailableDialog(notification)
                    }
                } else {
                    if (baseObject is TodoItem) {
                        openTodoFromNotification(baseObject, seq)
                    } else if (baseObject is Binder2) {
                        openSignature(baseObject, seq)
                    } else if (baseObject is Transaction) {
                        openTransaction(baseObject, seq, isWorkflow)
                    }
                    // Loading is hidden after the open call starts, since each open method works
                    // asynchronously.
                    view?.hideLoading()
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                // Clearing first means a retry from the dialog starts with no stale request.
                dismissPendingOperation()
                view?.hideLoading()
                view?.showRetryDialog(baseObject, notification, errorCode == 3000)
            }
        })
        // Safe to force-unwrap because the field was assigned on the line above.
        pendingRequest!!.start()
    }

    /**
     * A null object opens the board directly at sequence 0. Otherwise the binder's isBoardType100
     * flag is passed on as isWorkflow, which controls the sequence and not-found handling in
     * openEntity.
     */
    private fun fetchBinder(boardId: String, obj: BaseObject?, notification: Notification2) {
        MepCoreManager.getInstance().conversationManager.fetchUserBinderById(boardId, object : ResultCallback<UserBinder> {
            override fun onSuccess(result: UserBinder?) {
                if (result == null) {
                    view?.hideLoading()
                    view?.showUnavailableDialog(notification)
                } else {
                    if (obj != null) {
                        openEntity(obj, notification, result.isBoardType100)
                    } else {
                        view?.hideLoading()
                        // Loading is hidden before opening because this branch has no later
                        // callback that would hide it.
                        AppRegistry.openBoard(notification.boardID, 0, null)
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                view?.hideLoading()
                view?.showRetryDialog(obj, notification, errorCode == 3000)
            }
        })
    }

    /**
     * Fetches the binder tied to the notification and opens its meet, but only when one of the
     * participants is the signed-in user.
     */
    override fun dismissNotification(notification: Notification2) {
        InteractorFactory.getInstance().createTeamInteractor().fetchBinderForNotification(notification.notificationId, notification.boardID, null, false, object : ResultCallback<UserBinder> {
            override fun onSuccess(result: UserBinder?) {
                view?.hideLoading()
                if (result != null) {
                    for (p in result.participants.orEmpty()) {
                        if (p.isSignedInUser) {
                            if (result != null && result.isRecurringMeet) {
                                // A recurring meet resolves to today's occurrence first; only the
                                // first occurrence returned is opened, and none returned gives the
                                // unavailable dialog.
                                MeetUtil.fetchTodayOccurrence(result, object : ResultCallback<Collection<UserBinder>> {
                                    override fun onSuccess(result: Collection<UserBinder>?) {
                                        val binder = result?.firstOrNull()
                                        if (binder != null) {
                                            view?.openMeet(binder)
                                        } else {
                                            view?.showUnavailableDialog(notification)
                                        }
                                    }

                                    override fun onError(errorCode: Int, errorMsg: String?) {
                                        view?.showUnavailableDialog(notification)
                                    }
                                })
                            } else if (result != null) {
                                view?.openMeet(result)
                            }
                            // Returning after the first signed-in participant stops the loop and
                            // skips the unavailable dialog below.
                            return
                        }
                    }
                }
                // Reached when the result is null or no participant is the signed-in user.
                view?.showUnavailableDialog(notification)
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                view?.hideLoading()
                view?.showUnavailableDialog(notification)
            }
        })
    }

    /**
     * Cancel then clear, so repeated calls are harmless when nothing is pending.
     */
    private fun dismissPendingOperation() {
        pendingRequest?.cancel()
        pendingRequest = null
    }

    /**
     * Opens the board at the given sequence, then registers a watcher action that runs when a chat
     * or project activity matches and opens the signature through that board's cached controller.
     */
    fun openSignature(signature: Binder2, sequence: Long) {
        AppRegistry.openBoard(signature.boardId, sequence, object : Callback2<Void> {
            override fun onSuccess(result: Void?) {
                ActivityWatcher.getInstance().add(object : ActivityAction() {
                    override fun matches(activity: Activity?): Boolean {
                        return activity is ChatActivity || activity is ProjectActivity
                    }

                    override fun perform(activity: Activity) {
                        if (activity is ChatActivity || activity is ProjectActivity) {
                            // The controller lookup runs on the main looper 500 ms after the
                            // matching activity is seen, not at the moment it matches.
                            Handler(Looper.getMainLooper()).postDelayed({ openSignatureChat(signature) }, 500)
                        }
                    }

                    private fun openSignatureChat(signature: Binder2) {
                        // The controller is found in ObjectCache by board id and the
                        // "ChatController" key; a missing or wrongly typed entry only logs a
                        // warning and opens nothing.
                        val obj: Any? = ObjectCache.getInstance().get(signature.boardId, "ChatController")
                        val ctrl = if (obj is ChatController) obj else null
                        if (ctrl == null) {
                            Log.w("NotificationsPresenter", "openSignature: invalid chat controller!")
                        }
                        ctrl?.openSignature2(signature.id)
                    }
                })
            }

            // Board open failures are ignored; no dialog is shown.
            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    fun openTodoFromNotification(todo: TodoItem, sequence: Long) {
        // Try to find the chat controller instance for todos
        AppRegistry.openBoard(todo.boardId, sequence, object : Callback2<Void> {
            override fun onSuccess(result: Void?) {
                ActivityWatcher.getInstance().add(object : ActivityAction() {
                    override fun matches(activity: Activity?): Boolean {
                        return activity is ChatActivity || activity is ProjectActivity
                    }

                    override fun perform(activity: Activity) {
                        if (activity is ChatActivity || activity is ProjectActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({ openTodoChat(todo) }, 500)
                        }
                    }

                    private fun openTodoChat(todo: TodoItem) {
                        val obj: Any? = ObjectCache.getInstance().get(todo.boardId, "ChatController")
                        val ctrl = if (obj is ChatController) obj else null
                        if (ctrl == null) {
                            Log.w("NotificationsPresenter", "openTodo: invalid chat controller!")
                        }
                        ctrl?.openTodo2(todo.id.toString())
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Opens the board and, once a chat or project activity matches, loads the transaction's
     * details through a new BinderController with no listener. The resulting FlowItem goes to
     * view.openBinder, and errors are ignored.
     */
    fun openTransaction(transaction: Transaction, sequence: Long, isWorkflow: Boolean) {
        AppRegistry.openBoard(transaction.boardId, sequence, object : Callback2<Void> {
            override fun onSuccess(result: Void?) {
                ActivityWatcher.getInstance().add(object : ActivityAction() {
                    override fun matches(activity: Activity?): Boolean {
                        return activity is ChatActivity || activity is ProjectActivity
                    }

                    override fun perform(activity: Activity) {
                        if (activity is ChatActivity || activity is ProjectActivity) {
                            val controller = BinderController()
                            controller.setListener(null)
                            // The board id is set only when present; a null boardId leaves the
                            // controller without one.
                            transaction.boardId?.let {
                                controller.setBoardId(it, null)
                            }
                            controller.openTransactionDetails(transaction, object : ResultCallback<FlowItem?> {
                                override fun onSuccess(result: FlowItem?) {
                                    view?.openBinder(result)
                                }

                                override fun onError(errorCode: Int, errorMsg: String?) {

                                }
                            })
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Opens the board at sequence 0 and, once a project activity matches, shows a dialog that
     * cannot be cancelled and whose single button has no click handler, so the button just closes
     * it.
     */
    private fun openBinder(binderId: String) {
        AppRegistry.openBoard(binderId, 0, object : Callback2<Void> {
            override fun onSuccess(result: Void?) {
                ActivityWatcher.getInstance().add(object : ActivityAction() {
                    override fun matches(activity: Activity?): Boolean {
                        return activity is ProjectActivity
                    }

                    override fun perform(activity: Activity) {
                        if (activity is ProjectActivity) {
                            AlertDialogBuilder(activity)
                                .setTitle(activity.getString(StringRes.dialogTitle))
                                .setMessage(StringRes.dialogMessage)
                                .setCancelable(false)
                                .setPositiveButton(StringRes.positiveButtonText, null)
                                .show()
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Set by bindScope; until then the created and loaded callbacks launch nothing and the view
     * receives no items.
     */
    private var scope: CoroutineScope? = null

    override fun bindScope(scope: CoroutineScope) {
        this.scope = scope
    }

    /**
     * Filters new notifications, fetches binders for their board ids and appends both, leaving the
     * loading state unchanged.
     */
    override fun onItemsCreated(objects: Collection<Notification2>) {
        scope?.launch {
            var filtered = mutableListOf<Notification2>()
            for (ntf in objects) {
                if (isChatNotification(ntf)) {
                    filtered.add(ntf)
                }
            }
            // One batch fetch covers all kept notifications; the binders list may hold fewer
            // entries when some boards fail to resolve.
            val binders = fetchUserBinders(filtered.map { it.boardID }.toList())
            view?.appendNotifications(filtered, binders)
        }
    }


    /**
     * Same filter and fetch as onItemsCreated, but hides loading and replaces the whole list with
     * the result.
     */
    override fun onItemsLoaded(objects: Collection<Notification2>) {
        scope?.launch {
            var filtered = mutableListOf<Notification2>()
            for (ntf in objects) {
                if (isChatNotification(ntf)) {
                    filtered.add(ntf)
                }
            }
            val binders = fetchUserBinders(filtered.map { it.boardID }.toList())
            view?.hideLoading()
            view?.showNotifications(filtered, binders)
        }
    }

    /**
     * Runs synchronously with no binder fetch; a notification that became dismissed fails the
     * filter and is left out of the list passed on.
     */
    override fun onItemsUpdated(objects: Collection<Notification2>) {
        val filtered = mutableListOf<Notification2>()
        for (ntf in objects) {
            if (isChatNotification(ntf)) {
                filtered.add(ntf)
            }
        }
        view?.clearNotifications(filtered)
    }

    override fun onItemsDeleted(objects: Collection<Notification2>) {
        // Deletions go to the view unfiltered, so it also receives items that were never shown.
        view?.replaceNotifications(objects.toList())
    }


    /**
     * Cached teams: replaced by attachView, grown and shrunk by member callbacks, and read by
     * getTeamForNotification.
     */
    val teams = mutableListOf<UserTeam>()
    /**
     * Must run before attachView, cleanup or any dismiss call because it initializes both lateinit
     * fields.
     */
    override fun onCreated(data: Void?) {
        mUserNotificationManager = MepCoreManager.getInstance().userNotificationManager
        userTeamsInteractor = UserTeamsInteractor()
        userTeamsInteractor.setListener(this)
    }

    /**
     * Only reports the access time; removing the notification listener happens in cleanup.
     */
    override fun stopListening() {
        mUserNotificationManager.reportAccessTime()
    }

    override fun onMembersAdded(members: Collection<UserTeam>?) {
        members?.let {
            // Added teams are appended without a duplicate check.
            teams.addAll(it)
        }
    }

    /**
     * Updates are only logged; cached teams keep their earlier state.
     */
    override fun onMembersUpdated(members: Collection<UserTeam>?) {
        Log.d("NotificationsPresenter", "onTeamsUpdated")
    }

    override fun onMembersRemoved(members: Collection<UserTeam>?) {
        members?.let {
            // Removal depends on UserTeam equality matching the entries already cached.
            teams.removeAll(it)
        }
    }
}
