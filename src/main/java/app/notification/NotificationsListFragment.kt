/*
 * Shows the user's notifications in a RecyclerView and sends row actions to a
 * NotificationsPresenter2 created in onCreate. In onViewCreated the presenter gets the lifecycle
 * scope and is attached. It then pushes lists back through the NotificationsView methods, which
 * pass them to the NotificationAdapter and recompute the empty state. Team and relation actions
 * are resolved here first and fall back to an unavailable dialog. A guide-message preference
 * decides whether one adapter item is counted as a guide entry rather than a notification, and it
 * is carried across recreation in the saved state.
 */
package app.notification

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.util.MeetUtil
import core.AppContext
import dialog.AlertDialogBuilder
import app.interactor.ResultCallback
import app.model2.Binder2
import app.model2.BaseObject
import app.model2.BinderInfo
import app.model2.FlowItem
import app.model2.Notification2
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.WorkflowStep
import mvp.MvpFragment
import app.res.AppRegistry
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.Preferences
import app.workspace.MepCoreManager
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.util.Log

class NotificationsListFragment : MvpFragment<NotificationsPresenter>(),
    NotificationsView, NotificationAdapter.NotificationActionListener {
    lateinit var toolbar: Toolbar
    /**
     * Clear button taken from the menu's action view. It stays null until onCreateOptionsMenu
     * runs, so every enabled-state update uses a safe call.
     */
    private var actionButton: Button? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: NotificationAdapter
    /**
     * Shown in place of the list when countVisibleItems is zero or less. onDestroy checks
     * isInitialized because the view may never have been created.
     */
    private lateinit var emptyView: ConstraintLayout
    /**
     * Restored from the saved state; when set, the presenter keeps listening after the view is destroyed.
     */
    private var statusChanged = false

    /**
     * On recreation the saved guide flag is written back into preferences before any count reads
     * it (true when the bundle lacks it), and statusChanged is restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            Preferences.put(
                context,
                NotificationAdapter.GuideMessageKey.key,
                savedInstanceState.getBoolean(NotificationAdapter.GuideMessageKey.key, true)
            )
            statusChanged = savedInstanceState.getBoolean(KEY_STATUS_CHANGED, false)
        }
        setHasOptionsMenu(true)
        // The presenter is created per fragment instance, before any view exists, so onViewCreated
        // only has to attach to it.
        presenter = NotificationsPresenter2()
        presenter.onCreated(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById<View>(ViewIds2.toolbar) as Toolbar
        setupToolbar()
        emptyView = view.findViewById<View>(ViewIds2.action_item_empty) as ConstraintLayout
        recyclerView = view.findViewById<View>(ViewIds2.notifications_recyclerview) as RecyclerView
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        adapter = NotificationAdapter(context)
        adapter.mListener = this
        recyclerView.adapter = adapter

        // The adapter, recyclerView and emptyView are all set above because view callbacks such as
        // showNotifications use them and may arrive once the presenter is attached.
        presenter.bindScope(lifecycleScope)
        presenter.attach(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // If the empty view is not visible when the fragment is destroyed, the guide flag is
        // stored as false, so later countVisibleItems calls stop subtracting the guide entry.
        if (::emptyView.isInitialized && emptyView.visibility != View.VISIBLE) {
            Preferences.put(
                context,
                NotificationAdapter.GuideMessageKey.key,
                false
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.notifications_menu, menu)
        // The menu item must carry an action view or the !! throws. The Clear button lives inside
        // that view.
        val actionView = menu.findItem(ViewIds2.menu_action).actionView!!
        val actionTextView = actionView.findViewById<Button>(ViewIds2.action_button)
        this.actionButton = actionTextView
        actionTextView?.text = getText(StringRes.clear)
        actionButton?.setOnClickListener { showClearDialog() }

        // The menu can be built after lists have already arrived, so the button's enabled state is
        // recomputed here with the same rule updateEmptyState uses.
        val size = countVisibleItems()
        actionButton?.isEnabled = size > 0
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.notifications_list_fragment, container, false)
    }


    private fun setupToolbar() {
        // The host is cast to AppCompatActivity, which throws ClassCastException for any other
        // activity type. While detached, nothing happens.
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow finishes the hosting activity instead of popping a back stack.
            android.R.id.home -> {
                val activity = this.activity
                activity?.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showNotifications(userNotifications: List<Notification2>, workspaces: List<UserBinder>) {
        // The full replace here, the append and the removal below each end in updateEmptyState, so
        // the empty view and the Clear button follow the adapter's new count.
        adapter.replaceNotifications(userNotifications, workspaces)
        updateEmptyState()
    }

    override fun appendNotifications(userNotifications: List<Notification2>, workspaces: List<UserBinder>) {
        adapter.addNotifications(userNotifications, workspaces)
        updateEmptyState()
    }

    override fun replaceNotifications(userNotifications: List<Notification2>) {
        adapter.removeNotifications(userNotifications)
        updateEmptyState()
    }

    override fun clearNotifications(userNotifications: List<Notification2>) {
        // The adapter re-sorts the items it already holds. The passed list is not read here, and
        // the empty state is not recomputed.
        adapter.sortNotifications()
    }

    override fun showRetryDialog(
        baseObject: BaseObject?,
        userNotification: Notification2,
        isNetWorkError: Boolean
    ) {
        // Retry sends the object back through its original presenter path: workflow steps go to
        // openWorkflowStep, and everything else, including null, goes to openBaseObject.
        showDialog(
            DialogInterface.OnClickListener { dialog, which ->
                if (baseObject is WorkflowStep) {
                    presenter.openWorkflowStep(baseObject, userNotification)
                } else {
                    presenter.openBaseObject(baseObject, userNotification)
                }
            },
            isNetWorkError
        )
    }

    override fun showAcceptDialog(userNotification: Notification2, isNetWorkError: Boolean) {
        showDialog(
            DialogInterface.OnClickListener { dialog, which -> presenter.confirmNotification(userNotification) },
            isNetWorkError
        )
    }


    override fun showErrorDialog(isNetWorkError: Boolean) {
        showDialog(
            DialogInterface.OnClickListener { dialog, which -> presenter.skipNotifications() },
            isNetWorkError
        )
    }


    override fun showUnavailableDialog(userNotification: Notification2) {
        // Uses the same dialog as row actions whose target can no longer be found.
        showRemoveDialog(userNotification)
    }


    override fun openMeet(meet: UserBinder) {
        MeetUtil.openMeetDetailsFromBinder(requireContext(), meet)
    }


    override fun openBinder(binderFlow: FlowItem?) {
        Navigator.navigateToFlowWithKeyboard(context, binderFlow, false)
    }


    override fun onNotificationOpen(userNotification: Notification2) {
        // Opening a row dismisses the notification. The delete action below confirms it instead,
        // the same call the unavailable dialog makes.
        presenter.dismissNotification(userNotification)
    }

    override fun onSignatureAction(signature: Binder2, userNotification: Notification2) {
        presenter.openBaseObject(signature, userNotification)
    }

    override fun onTodoAction(todo: TodoItem, userNotification: Notification2) {
        presenter.openBaseObject(todo, userNotification)
    }

    override fun onDetailAction(userNotification: Notification2) {
        presenter.openBaseObject(null, userNotification)
    }

    override fun onDeleteAction(userNotification: Notification2) {
        presenter.confirmNotification(userNotification)
    }

    override fun onTeamAction(teamId: String, userNotification: Notification2) {
        // The team is resolved from the notification through the presenter. A null result is
        // treated as an unavailable target and gets the remove dialog.
        val team = presenter.getTeamForNotification(userNotification, lifecycleScope)
        if (team == null) {
            showRemoveDialog(userNotification)
            return
        }
        val intent = TeamProfileDetailsActivity.createUserIntent(activity, team, true)
        startActivity(intent)
    }

    override fun onWorkflowStepAction(workflowStep: WorkflowStep, userNotification: Notification2) {
        presenter.openWorkflowStep(workflowStep, userNotification)
    }

    override fun onRelationAction(relation: BinderInfo, userNotification: Notification2) {
        // A relation the presenter cannot find counts as unavailable. Otherwise a progress
        // indicator covers the asynchronous conversation query.
        val foundRelation = presenter.findRelation(relation.userId)
        if (foundRelation == null) {
            showRemoveDialog(userNotification)
            return
        }
        ProgressHelper.showProgress(requireContext())
        MepCoreManager.getInstance().conversationManager.queryMyRelationConversation(
            relation.userId,
            7
        ,object :ResultCallback<UserBinder>{
            // A returned conversation opens directly by its board id, and a null response falls
            // back to the contact's profile page. Either way the progress indicator is hidden
            // afterwards.
            override fun onCompleted(response: UserBinder?) {
                if (response != null) {
                    AppRegistry.openConversation(response.boardId, 0, null)
                } else {
                    val intent = ProfileDetailsActivity.createBaseIntent(activity, relation)
                    this@NotificationsListFragment.startActivity(intent)
                }
                ProgressHelper.hideProgress()
            }

            // An error is logged and then handled like a null response, so the user still reaches
            // the profile and the progress indicator is cleared.
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "queryMyRelationConversation: errorCode=$errorCode, message=$message"
                )
                val intent = ProfileDetailsActivity.createBaseIntent(activity, relation)
                this@NotificationsListFragment.startActivity(intent)
                ProgressHelper.hideProgress()
            }

        }
        )
    }

    override fun onTransactionAction(transaction: Transaction, userNotification: Notification2) {
        presenter.openBaseObject(transaction, userNotification)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(
            NotificationAdapter.GuideMessageKey.key,
            Preferences.get(context, NotificationAdapter.GuideMessageKey.key, true) as Boolean
        )
        // True is always written, so any instance recreated from saved state restores
        // statusChanged as true, and its onDestroyView leaves the presenter listening.
        outState.putBoolean(KEY_STATUS_CHANGED, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only an instance created without saved state stops the presenter when its view goes
        // away.
        if (!statusChanged) {
            presenter.stopListening()
        }
    }

    /**
     * Example: three adapter items with the guide flag true count as two, so the list shows and
     * Clear is enabled. One item plus the guide counts as zero, so the empty view shows and Clear
     * is disabled.
     */
    private fun updateEmptyState() {
        val size = countVisibleItems()
        if (size <= 0) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            actionButton?.isEnabled = false
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            actionButton?.isEnabled = true
        }
    }

    /**
     * Number of notification items, not counting the guide message item while it is shown.
     */
    private fun countVisibleItems(): Int {
        // The preference defaults to true, so with no stored value one item is always subtracted.
        // An empty adapter with the flag set yields -1, which both callers treat like zero through
        // their <= 0 or > 0 checks.
        val size = adapter.notifications.size
        val isGuideMessageShown =
            Preferences.get(context, NotificationAdapter.GuideMessageKey.key, true)
        var visibleItemCount = size
        if (isGuideMessageShown as Boolean) {
            visibleItemCount--
        }
        return visibleItemCount
    }

    private fun showClearDialog() {
        // Nothing is shown while detached. The positive button skips notifications through the
        // presenter, and cancel only closes the dialog.
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitleRes(StringRes.clear_title)?.setMessageRes(StringRes.clear_message)
            ?.setNegativeButton(
                StringRes.cancel,
                null
            )?.setPositiveButton(
                StringRes.clear
            ) { dialog, which -> presenter.skipNotifications() }
            ?.show()
    }

    /**
     * A network error picks the network title and message, anything else the generic pair. Retry
     * runs clickListener and Dismiss only closes. The builder is forced non-null, so the fragment
     * must be attached to a context.
     */
    private fun showDialog(clickListener: DialogInterface.OnClickListener, isNetworkError: Boolean) {
        val title = if (isNetworkError) AppContext.getString(StringRes.network_error_title) else AppContext.getString(StringRes.error_title)
        val message =
            if (isNetworkError) AppContext.getString(StringRes.network_error_message) else AppContext.getString(StringRes.error_message)

        val builder = context?.let { AlertDialogBuilder(it) }
        builder!!.setTitle(title).setMessageText(message).setNegativeButton(
            StringRes.dismiss,
            null
        ).setPositiveButton(
            StringRes.retry,
            clickListener
        )
        builder.show()
    }

    private fun showRemoveDialog(userNotification: Notification2) {
        val builder = context?.let { AlertDialogBuilder(it) }
        // cancelable(false) means the dialog can close only through Dismiss, and Dismiss always
        // confirms the notification.
        builder?.setTitleRes(StringRes.unavailable_title)?.setMessageRes(StringRes.unavailable_message)?.cancelable(false)
            ?.setNegativeButton(
                StringRes.dismiss
            ) { dialog, which ->
                presenter.confirmNotification(
                    userNotification
                )
            }?.show()
    }

    companion object {
        private const val TAG = "NotificationsListFragment"
        /**
         * Bundle key for statusChanged. The guide flag reuses the adapter's key in both the bundle
         * and preferences.
         */
        private const val KEY_STATUS_CHANGED = "is_status_changed"
    }
}
