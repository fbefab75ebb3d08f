package app.notification

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.decision.ActionTypeFactory
import app.interactor.MyProfileInteractorImpl
import app.model2.BinderInfo
import app.model2.Binder2
import app.model2.Notification2
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.WorkflowStep
import app.res.R
import app.util.StringUtils
import app.util2.BinderUtil
import app.util2.DateFormatter
import app.util2.Preferences
import app.util2.TimeFormatter
import app.res.AppRegistry
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import java.util.Collections

class NotificationAdapter(context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null context throws NullPointerException here, at construction, rather than later during
     * binding.
     */
    private val context: Context = context!!

    @get:JvmName("getNotificationList")
    val notifications = mutableListOf<Notification2>()

    private val workspaces = mutableListOf<UserBinder>()

    /**
     * Starts at 0, so before the first replaceNotifications every item with a non-negative
     * createdTime shows as unread.
     */
    private var lastReadTime: Long? = 0L

    // The guide item (empty type) always comes first, the rest newest first.
    private val comparator = Comparator { t: Notification2, t2: Notification2 ->
        compareNotifications(t, t2)
    }

    /**
     * Must be assigned before any row, menu item or delete is tapped. The click lambdas read it at
     * tap time, and an unassigned value throws UninitializedPropertyAccessException.
     */
    lateinit var mListener: NotificationActionListener

    /**
     * Removal relies on Notification2 equality. The adapter redraws in full because positions are
     * not tracked.
     */
    fun removeNotifications(userNotifications: List<Notification2>) {
        notifications.removeAll(userNotifications)
        notifyDataSetChanged()
    }

    /**
     * Appends without clearing, so workspaces can hold duplicates; lookups by boardId use the
     * first match. No guide item is inserted here. The whole list is re-sorted, so positions of
     * existing rows may change.
     */
    fun addNotifications(userNotifications: List<Notification2>, workspaces: List<UserBinder>) {
        notifications.addAll(userNotifications)
        this.workspaces.addAll(workspaces)
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own backing list, not a copy, including the guide entry when it is
     * present.
     */
    fun getNotifications(): List<Notification2> {
        return notifications
    }

    /**
     * Resets both lists, re-reads lastReadTime and re-inserts the guide entry if it has not been
     * dismissed. The sort moves the guide entry to the front whatever index it was added at.
     */
    fun replaceNotifications(userNotifications: List<Notification2>, workspaces: List<UserBinder>) {
        // lastReadTime is captured only here. addNotifications keeps the value from the last
        // replace, so appended items are judged unread against that older time.
        lastReadTime = MyProfileInteractorImpl.getInstance().organization.lastReadTime
        notifications.clear()
        this.workspaces.clear()
        this.workspaces.addAll(workspaces)
        // The preference defaults to true, so the guide row appears until the user dismisses it
        // from the delete icon.
        if (Preferences.getBoolean(context, GuideMessageKey.key, true) as Boolean) {
            // An entry with an empty type is shown as the dismissible guide item.
            notifications.add(0, Notification2("", ""))
        }
        notifications.addAll(userNotifications)
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    fun sortNotifications() {
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    interface NotificationActionListener {
        fun onDetailAction(userNotification: Notification2)

        fun onNotificationOpen(userNotification: Notification2)

        fun onTransactionAction(transaction: Transaction, userNotification: Notification2)

        fun onRelationAction(relation: BinderInfo, userNotification: Notification2)

        fun onTodoAction(todo: TodoItem, userNotification: Notification2)

        fun onSignatureAction(signature: Binder2, userNotification: Notification2)

        fun onWorkflowStepAction(workflowStep: WorkflowStep, userNotification: Notification2)

        fun onTeamAction(teamId: String, userNotification: Notification2)

        fun onDeleteAction(userNotification: Notification2)
    }

    /**
     * Preference key for the guide row. A stored false means the guide was dismissed.
     */
    object GuideMessageKey {
        val key = "show_guide_message_for_notification"
    }

    class DeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteIcon: ImageView = itemView.findViewById(R.id.action_item_delete)
    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(R.id.unread_indicator)
        val image: MXCoverView = itemView.findViewById(R.id.action_item_image)
        val flowImage: MXCoverView = itemView.findViewById(R.id.action_item_flow_image)
        val flowIndicator: WorkFlowIndicator? = itemView.findViewById(R.id.flow_indicator)
        val actionText: TextView = itemView.findViewById(R.id.tv_action_item_action)
        val titleText: TextView = itemView.findViewById(R.id.tv_action_item_title)
        val timeText: TextView = itemView.findViewById(R.id.tv_action_item_time)
        val divider: View = itemView.findViewById(R.id.divider_view)
        val workspaceText: TextView = itemView.findViewById(R.id.tv_action_item_workspace)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    /**
     * An empty type marks the guide entry, which uses the delete layout. The two view-type
     * constants only need to differ.
     */
    override fun getItemViewType(position: Int): Int {
        val notification = notifications[position]
        return if (StringUtils.isEmpty(notification.type)) {
            ITEM_TYPE_OF_DELETE_ACTION
        } else {
            ITEM_TYPE_OF_NORMAL_ACTION
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NotificationViewHolder) {
            val userNotification = notifications[position]
            // Holders are recycled, so visibility is reset before the type-specific binding. The
            // workspace-style binders below then override image, flowImage and flowIndicator, so
            // this reset must stay ahead of the when.
            if (userNotification.isSelf) {
                holder.flowIndicator?.visibility = View.VISIBLE
            } else {
                holder.flowIndicator?.visibility = View.GONE
            }
            holder.image.visibility = View.VISIBLE
            holder.flowImage.visibility = View.GONE
            when (userNotification.type) {
                "TASM" -> {
                    bindTodoItem(holder, userNotification)
                }
                "TRPM" -> {
                    bindTaskItem(holder, userNotification)
                }
                "TDAM" -> {
                    bindTodoDueItem(holder, userNotification)
                }
                "TBDM" -> {
                    bindTodoDoneItem(holder, userNotification)
                }
                "TADM" -> {
                    bindTodoRequestItem(holder, userNotification)
                }
                "TPRM" -> {
                    bindTeamRoleItem(holder, userNotification)
                }
                "SAM",
                "SHM" -> {
                    bindSignatureItem(holder, userNotification)
                }
                "SDAM" -> {
                    bindSignatureDoneItem(holder, userNotification)
                }
                "SBDM" -> {
                    bindSignatureRequestItem(holder, userNotification)
                }
                "SADM" -> {
                    bindSignedFileItem(holder, userNotification)
                }
                "SPRM" -> {
                    bindSignatureLabelItem(holder, userNotification)
                }
                "TREM" -> {
                    bindTransactionRequestItem(userNotification, holder)
                }
                "TRBDM" -> {
                    bindBoardTransactionItem(userNotification, holder)
                }
                "TRADM" -> {
                    bindTransactionTypeItem(userNotification, holder)
                }
                "TRPRM" -> {
                    bindTransactionItem(userNotification, holder)
                }
                "TRROM" -> {
                    bindTransactionRecord(userNotification, holder)
                }
                "TRAM" -> {
                    bindApprovalItem(userNotification, holder)
                }
                "UCASM" -> {
                    bindUserCollaborationAdd(userNotification, holder)
                }
                "UCAIM" -> {
                    bindUserCollaborationItem(userNotification, holder)
                }
                "GIM" -> {
                    ParticipantViewBinder.bindTextCover(holder.image, userNotification.teamID)
                    holder.actionText.setText(R.string.msg_added_to_group)
                    // Requires texts to have at least two entries; fewer throws
                    // IndexOutOfBoundsException. The same holds for every texts[1] below.
                    holder.titleText.text = userNotification.texts[1]
                    holder.itemView.setOnClickListener { mListener.onTeamAction(userNotification.teamID, userNotification) }
                }
                "GAMM",
                "GMGM" -> {
                    bindGroupItem(userNotification, holder)
                }
                "BTOM" -> {
                    bindBoardItem(userNotification, holder)
                }
                "BIRMM" -> {
                    bindInvitationItem(userNotification, holder)
                }
                "BORMM" -> {
                    bindOrderItem(userNotification, holder)
                }
                "BARM" -> {
                    bindAccountItem(userNotification, holder)
                }
                "MTOM" -> {
                    bindMeetingTodoItem(holder, userNotification)
                }
                "MBM" -> {
                    bindMeetingItem(holder, userNotification)
                }
            }
            // Runs after the per-type binding, so the time, workspace label, unread dot, divider
            // and context menu apply to every type. That includes codes the when does not list.
            bindCommonFields(holder, userNotification, position)
        } else if (holder is DeleteViewHolder) {
            bindDeleteAction(holder)
        }
    }

    /**
     * The view type from getItemViewType picks the layout; anything other than the delete type
     * gets the notification layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TYPE_OF_DELETE_ACTION) {
            val view = LayoutInflater.from(context).inflate(R.layout.delete_action_item_layout, parent, false)
            return DeleteViewHolder(view)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.notification_item_layout2, parent, false)
        return NotificationViewHolder(view)
    }

    private fun bindCommonFields(holder: NotificationViewHolder, userNotification: Notification2, position: Int) {
        holder.timeText.text = DateFormatter.format(userNotification.createdTime)
        if (!StringUtils.isEmpty(userNotification.boardId)) {
            // Linear search of the workspaces passed in. When no workspace matches or its title is
            // empty, the label is hidden.
            val userBinder = workspaces.firstOrNull { userBinder -> userBinder.boardId == userNotification.boardId }
            val title = userBinder?.let { BinderUtil.getMeetTitle(it) }
            if (StringUtils.isEmpty(title)) {
                holder.workspaceText.visibility = View.GONE
            } else {
                holder.workspaceText.visibility = View.VISIBLE
                // The "・" separator is prepended to the formatted label and is not part of the
                // string resource.
                holder.workspaceText.text = "・" + holder.workspaceText.context.getString(R.string.fmt_in_workspace, title)
            }
        } else {
            holder.workspaceText.visibility = View.GONE
        }
        // Equal times count as unread: with lastReadTime 1000, an item created at 1000 shows the
        // dot. INVISIBLE rather than GONE keeps the row layout aligned. The !! throws if the
        // organization reported a null lastReadTime.
        if (userNotification.createdTime >= lastReadTime!!) {
            holder.unreadIndicator.visibility = View.VISIBLE
        } else {
            holder.unreadIndicator.visibility = View.INVISIBLE
        }
        // Hides the divider only on the last row. Every change calls notifyDataSetChanged, so the
        // old last row is rebound and regains its divider when items are appended.
        if (position == itemCount - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
        // Each bind replaces the menu listener, so Delete always refers to the notification last
        // bound to this row.
        holder.itemView.setOnCreateContextMenuListener { menu, v, menuInfo ->
            menu.add(R.string.delete).setOnMenuItemClickListener {
                mListener.onDeleteAction(userNotification)
                true
            }
        }
    }

    private fun bindMeetingTodoItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_meet_todo))
        holder.actionText.setText(R.string.assigned_you_a_todo_in)
        holder.titleText.text = userNotification.texts[1]
        holder.itemView.setOnClickListener { mListener.onNotificationOpen(userNotification) }
    }

    private fun bindMeetingItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_meet))
        // Uses texts[0] inside the formatted action and texts[1] as the title.
        holder.actionText.text = holder.actionText.resources.getString(R.string.invited_you_to_meet, userNotification.texts[0])
        holder.titleText.text = userNotification.texts[1]
        holder.itemView.setOnClickListener { mListener.onNotificationOpen(userNotification) }
    }

    private fun bindTaskItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_todo))
        holder.actionText.setText(R.string.assigned_you_a_task)
        holder.titleText.text = userNotification.texts[1]
        val task = TodoItem()
        task.boardId = userNotification.boardId
        task.binder = userNotification.findBinder(userNotification.todoId)
        holder.itemView.setOnClickListener { mListener.onTodoAction(task, userNotification) }
    }

    private fun bindTodoDueItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_todo))
        holder.actionText.setText(R.string.deferred_to)
        holder.titleText.text = userNotification.texts[1]
        val todo = TodoItem()
        todo.boardId = userNotification.boardId
        todo.binder = userNotification.findBinder(userNotification.todoId)
        holder.itemView.setOnClickListener {
            mListener.onTodoAction(todo, userNotification)
        }
    }

    private fun bindTodoDoneItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_todo))
        holder.actionText.setText(R.string.has_been_completed)
        holder.titleText.text = userNotification.texts[1]
        val todo = TodoItem()
        todo.boardId = userNotification.boardId
        todo.binder = userNotification.findBinder(userNotification.todoId)
        holder.itemView.setOnClickListener {
            mListener.onTodoAction(todo, userNotification)
        }
    }

    private fun bindTodoRequestItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_todo))
        // dueTime is formatted and inserted into the defer message.
        val deferTime = TimeFormatter.format(userNotification.dueTime)
        holder.actionText.text = context.getString(R.string.fmt_defer_todo, deferTime)
        holder.titleText.text = userNotification.texts[1]
        val todo = TodoItem()
        todo.boardId = userNotification.boardId
        todo.binder = userNotification.findBinder(userNotification.todoId)
        holder.itemView.setOnClickListener { mListener.onTodoAction(todo, userNotification) }
    }

    private fun bindTodoItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_todo))
        holder.actionText.setText(R.string.now_assigned_you_as)
        holder.titleText.text = userNotification.texts[1]
        val todo = TodoItem()
        todo.boardId = userNotification.boardId
        todo.binder = userNotification.findBinder(userNotification.todoId)
        holder.itemView.setOnClickListener { mListener.onTodoAction(todo, userNotification) }
    }

    private fun bindTeamRoleItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_todo))
        holder.actionText.text = context.getString(R.string.fmt_assigned_you_as, context.getString(R.string.task))
        holder.titleText.text = userNotification.texts[1]
        holder.itemView.setOnClickListener {
            // workflowStep is read when the row is clicked, not when it is bound. If it is null,
            // the click does nothing.
            val workflowStep = userNotification.workflowStep
            if (workflowStep != null) {
                mListener.onWorkflowStepAction(workflowStep, userNotification)
            }
        }
    }

    /**
     * For the caller's own events the workspace cover goes in flowImage and image is made
     * INVISIBLE so it keeps its space. For others the workspace cover is used, or the organization
     * cover when no workspace matches.
     */
    private fun bindOrderItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val isMyUser = userNotification.isSelf
        val userBinder = workspaces.firstOrNull { userBinder -> userNotification.boardId == userBinder.boardId }
        holder.actionText.setText(R.string.received_action_request)
        if (isMyUser) {
            holder.image.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            ParticipantViewBinder.showBinderCoverOrDefault(holder.flowImage, userBinder)
        } else {
            if (userBinder != null) {
                ParticipantViewBinder.showBinderCoverPlain(holder.image, userBinder)
            } else {
                ParticipantViewBinder.showItemWithSelf(holder.image, MyProfileInteractorImpl.getInstance().organization, false)
            }
        }
        // Always hidden for this type, overriding the isSelf setting made before the when.
        holder.flowIndicator?.visibility = View.GONE
        if (userBinder != null) {
            // Prefers the workspace title and falls back to texts[1] only when no workspace with
            // this boardId was supplied.
            holder.titleText.text = BinderUtil.getMeetTitle(userBinder)
        } else {
            holder.titleText.text = userNotification.texts[1]
        }
        holder.itemView.setOnClickListener {
            mListener.onDetailAction(userNotification)
        }
    }

    private fun bindBoardItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val isMyUser = userNotification.isSelf
        val userBinder = workspaces.firstOrNull { userBinder -> userNotification.boardId == userBinder.boardId }
        if (isMyUser) {
            holder.actionText.setText(R.string.now_part_of_workspace)
            holder.image.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            ParticipantViewBinder.showBinderCoverOrDefault(holder.flowImage, userBinder)
        } else {
            holder.actionText.setText(R.string.joined_the_workspace)
            if (userBinder != null) {
                ParticipantViewBinder.showBinderCoverPlain(holder.image, userBinder)
            } else {
                ParticipantViewBinder.showItemWithSelf(holder.image, MyProfileInteractorImpl.getInstance().organization, false)
            }
        }
        holder.flowIndicator?.visibility = View.GONE
        if (userBinder != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(userBinder)
        } else {
            holder.titleText.text = userNotification.texts[1]
        }
        holder.itemView.setOnClickListener {
            mListener.onDetailAction(userNotification)
        }
    }

    private fun bindInvitationItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val isMyUser = userNotification.isSelf
        val userBinder = workspaces.firstOrNull { userBinder -> userNotification.boardId == userBinder.boardId }
        holder.actionText.setText(R.string.requested_you_to_join_the)
        if (isMyUser) {
            holder.image.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            ParticipantViewBinder.showBinderCoverOrDefault(holder.flowImage, userBinder)
        } else {
            if (userBinder != null) {
                ParticipantViewBinder.showBinderCoverPlain(holder.image, userBinder)
            } else {
                ParticipantViewBinder.showItemWithSelf(holder.image, MyProfileInteractorImpl.getInstance().organization, false)
            }
        }
        holder.flowIndicator?.visibility = View.GONE
        if (userBinder != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(userBinder)
        } else {
            holder.titleText.text = userNotification.texts[1]
        }
        holder.itemView.setOnClickListener {
            mListener.onDetailAction(userNotification)
        }
    }

    private fun bindAccountItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val isMyUser = userNotification.isSelf
        // The binder comes from the sync manager, not from the workspaces list passed to the
        // adapter. A boardId unknown there gives null and the fallback cover and title.
        val meet = AppRegistry.getInstance().conversationManager.getBinderById(userNotification.boardId)
        holder.actionText.setText(R.string.opened_an_account)
        if (isMyUser) {
            holder.image.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            ParticipantViewBinder.showBinderCoverOrDefault(holder.flowImage, meet)
        } else {
            if (meet != null) {
                ParticipantViewBinder.showBinderCoverPlain(holder.image, meet)
            } else {
                ParticipantViewBinder.showItemWithSelf(holder.image, MyProfileInteractorImpl.getInstance().organization, false)
            }
        }
        holder.flowIndicator?.visibility = View.GONE
        if (meet != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(meet)
        } else {
            holder.titleText.text = userNotification.texts[1]
        }
        holder.itemView.setOnClickListener {
            mListener.onDetailAction(userNotification)
        }
    }

    private fun bindUserCollaborationItem(userNotification: Notification2, holder: NotificationViewHolder) {
        // The relation pairs the current user with the binder found by relationId. The same object
        // is shown as the cover and passed on click.
        val relationInfo = BinderInfo(MyProfileInteractorImpl.getInstance().organization.myUser, userNotification.findBinder(userNotification.relationId))
        ParticipantViewBinder.showItemWithSelf(holder.image, relationInfo, false)
        holder.actionText.setText(R.string.added_you_as_new_collaborator)
        // This type titles the row with texts[0], unlike the others, which use texts[1].
        holder.titleText.text = userNotification.texts[0]
        holder.itemView.setOnClickListener { mListener.onRelationAction(relationInfo, userNotification) }
    }

    private fun bindUserCollaborationAdd(userNotification: Notification2, holder: NotificationViewHolder) {
        val relationInfo = BinderInfo(MyProfileInteractorImpl.getInstance().organization.myUser, userNotification.findBinder(userNotification.relationId))
        ParticipantViewBinder.showItemWithSelf(holder.image, relationInfo, false)
        holder.actionText.setText(R.string.requested_to_collaborate_with_you)
        holder.titleText.text = userNotification.texts[1]
        holder.itemView.setOnClickListener {
            mListener.onRelationAction(relationInfo, userNotification)
        }
    }

    private fun bindTransactionItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val transactionItem = Transaction()
        transactionItem.boardId = userNotification.boardId
        transactionItem.binder = userNotification.findBinder(userNotification.transactionId)
        val group: IntArray
        val typeName: String
        val transactionType = userNotification.transactionType
        // Maps transactionType to a cover icon and the type name inserted into
        // fmt_assigned_you_as. Any unlisted type gets the generic transaction icon and the
        // approval-request name.
        when (transactionType) {
            TRANSACTION_TYPE_DOCUSIGN -> {
                group = intArrayOf(R.drawable.ic_docusign)
                typeName = context.getString(R.string.new_docusign)
            }
            TRANSACTION_TYPE_TODO -> {
                group = intArrayOf(R.drawable.ic_todo)
                typeName = context.getString(R.string.task)
            }
            TRANSACTION_TYPE_APPROVAL -> {
                group = intArrayOf(R.drawable.ic_approval)
                typeName = context.getString(R.string.new_approval)
            }
            TRANSACTION_TYPE_ACKNOWLEDGE -> {
                group = intArrayOf(R.drawable.ic_acknowledge)
                typeName = context.getString(R.string.new_acknowledge)
            }
            TRANSACTION_TYPE_LAUNCH_WEB_APP -> {
                group = intArrayOf(R.drawable.ic_web_app)
                typeName = context.getString(R.string.new_launch_web_app)
            }
            TRANSACTION_TYPE_FORM_REQUEST -> {
                group = intArrayOf(R.drawable.ic_form)
                typeName = context.getString(R.string.new_form_request)
            }
            TRANSACTION_TYPE_MEET_REQUEST -> {
                group = intArrayOf(R.drawable.ic_meet)
                typeName = context.getString(R.string.new_meet_request)
            }
            TRANSACTION_TYPE_FILE_REQUEST -> {
                group = intArrayOf(R.drawable.ic_file_request)
                typeName = context.getString(R.string.new_file_request)
            }
            else -> {
                group = intArrayOf(R.drawable.ic_transaction)
                typeName = context.getString(R.string.new_approval_request)
            }
        }
        ParticipantViewBinder.showColorCover(holder.image, group)
        holder.titleText.text = userNotification.texts[1]
        holder.actionText.text = context.getString(R.string.fmt_assigned_you_as, typeName)
        bindTransactionClickListener(holder, transactionItem, userNotification)
    }

    private fun bindTransactionRecord(userNotification: Notification2, holder: NotificationViewHolder) {
        val transactionItem = Transaction()
        transactionItem.boardId = userNotification.boardId
        transactionItem.binder = userNotification.findBinder(userNotification.transactionId)
        holder.actionText.setText(R.string.requested_to_udpate_form)
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_file_request))
        holder.titleText.text = userNotification.texts[1]
        bindTransactionClickListener(holder, transactionItem, userNotification)
    }

    private fun bindBoardTransactionItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val transactionItem = Transaction()
        transactionItem.boardId = userNotification.boardId
        transactionItem.binder = userNotification.findBinder(userNotification.transactionId)
        val group: IntArray
        val transactionType = userNotification.transactionType
        when (transactionType) {
            TRANSACTION_TYPE_APPROVAL -> {
                group = intArrayOf(R.drawable.ic_approval)
                holder.actionText.setText(R.string.added_approval_request_to_workspace)
            }
            TRANSACTION_TYPE_ACKNOWLEDGE -> {
                group = intArrayOf(R.drawable.ic_acknowledge)
                holder.actionText.setText(R.string.added_acknowledge_request_to_workspace)
            }
            TRANSACTION_TYPE_LAUNCH_WEB_APP -> {
                group = intArrayOf(R.drawable.ic_web_app)
                holder.actionText.setText(R.string.added_launch_web_app_request_to_workspace)
            }
            TRANSACTION_TYPE_FORM_REQUEST -> {
                group = intArrayOf(R.drawable.ic_form)
                holder.actionText.setText(R.string.added_form_request_to_workspace)
            }
            TRANSACTION_TYPE_DOCUSIGN -> {
                group = intArrayOf(R.drawable.ic_docusign)
                holder.actionText.setText(R.string.added_docusign_to_workspace)
            }
            else -> {
                // Unlisted types get the icon from ActionTypeFactory for this type and status, and
                // the action text from its description of the notification.
                group = intArrayOf(ActionTypeFactory.forType(userNotification.transactionType).withStatus(userNotification.status).build())
                holder.actionText.text = ActionTypeFactory.forType(userNotification.transactionType).describe(context, userNotification).build()
            }
        }
        ParticipantViewBinder.showColorCover(holder.image, group)
        holder.titleText.text = userNotification.texts[1]
        bindTransactionClickListener(holder, transactionItem, userNotification)
    }

    private fun bindTransactionRequestItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val transactionItem = Transaction()
        transactionItem.boardId = userNotification.boardId
        transactionItem.binder = userNotification.findBinder(userNotification.transactionId)
        val group: IntArray
        val transactionType = userNotification.transactionType
        when (transactionType) {
            TRANSACTION_TYPE_APPROVAL -> {
                group = intArrayOf(R.drawable.ic_approval)
                holder.actionText.setText(R.string.requested_approval)
            }
            TRANSACTION_TYPE_ACKNOWLEDGE -> {
                group = intArrayOf(R.drawable.ic_acknowledge)
                holder.actionText.setText(R.string.requested_acknowledge)
            }
            TRANSACTION_TYPE_LAUNCH_WEB_APP -> {
                group = intArrayOf(R.drawable.ic_web_app)
                holder.actionText.setText(R.string.requested_launch_web_app)
            }
            TRANSACTION_TYPE_FORM_REQUEST -> {
                group = intArrayOf(R.drawable.ic_form)
                holder.actionText.setText(R.string.requested_form_request)
            }
            TRANSACTION_TYPE_DOCUSIGN -> {
                group = intArrayOf(R.drawable.ic_docusign)
                holder.actionText.setText(R.string.requested_to_sign)
            }
            else -> {
                group = intArrayOf(ActionTypeFactory.forType(userNotification.transactionType).withStatus(userNotification.status).build())
                holder.actionText.text = ActionTypeFactory.forType(userNotification.transactionType).describe(context, userNotification).build()
            }
        }
        ParticipantViewBinder.showColorCover(holder.image, group)
        holder.titleText.text = userNotification.texts[1]
        bindTransactionClickListener(holder, transactionItem, userNotification)
    }

    private fun bindSignatureItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_signature))
        holder.actionText.setText(R.string.now_assigned_you_as_signing)
        holder.titleText.text = userNotification.texts[1]
        val signature = Binder2()
        signature.boardId = userNotification.boardId
        signature.binder = userNotification.findBinder(userNotification.signatureId)
        holder.itemView.setOnClickListener {
            mListener.onSignatureAction(signature, userNotification)
        }
    }

    private fun bindSignatureRequestItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_signature))
        holder.actionText.setText(R.string.requested_you_to_sign)
        holder.titleText.text = userNotification.texts[1]
        val signature = Binder2()
        signature.boardId = userNotification.boardId
        signature.binder = userNotification.findBinder(userNotification.signatureId)
        holder.itemView.setOnClickListener {
            mListener.onSignatureAction(signature, userNotification)
        }
    }

    private fun bindSignatureDoneItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_signature))
        holder.actionText.setText(R.string.has_signed)
        holder.titleText.text = userNotification.texts[1]
        val signature = Binder2()
        signature.boardId = userNotification.boardId
        signature.binder = userNotification.findBinder(userNotification.signatureId)
        holder.itemView.setOnClickListener {
            mListener.onSignatureAction(signature, userNotification)
        }
    }

    private fun bindSignedFileItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_signature))
        val signTime = TimeFormatter.format(userNotification.signedTime)
        holder.actionText.text = context.getString(R.string.fmt_has_been_signed_by, signTime)
        holder.titleText.text = userNotification.texts[1]
        val signature = Binder2()
        signature.boardId = userNotification.boardId
        signature.binder = userNotification.findBinder(userNotification.signatureId)
        holder.itemView.setOnClickListener {
            mListener.onSignatureAction(signature, userNotification)
        }
    }

    private fun bindSignatureLabelItem(holder: NotificationViewHolder, userNotification: Notification2) {
        ParticipantViewBinder.showColorCover(holder.image, intArrayOf(R.drawable.ic_signature))
        holder.titleText.text = userNotification.texts[1]
        holder.actionText.text = context.getString(R.string.fmt_assigned_you_as, context.getString(R.string.signature))
        val signature = Binder2()
        signature.boardId = userNotification.boardId
        signature.binder = userNotification.findBinder(userNotification.signatureId)
        holder.itemView.setOnClickListener {
            mListener.onSignatureAction(signature, userNotification)
        }
    }

    private fun bindDeleteAction(holder: DeleteViewHolder) {
        // The icon is tinted white only on Android Q and later in dark mode. Otherwise the filter
        // is cleared so a recycled holder does not keep an earlier tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkMode(context)) {
                holder.deleteIcon.setColorFilter(Color.WHITE)
            } else {
                holder.deleteIcon.colorFilter = null
            }
        } else {
            holder.deleteIcon.colorFilter = null
        }
        holder.deleteIcon.setOnClickListener {
            Preferences.putBoolean(context, GuideMessageKey.key, false)
            // Index 0 is always the guide item here, because the comparator sorts the empty-type
            // entry to the front and only the guide row binds to this holder. Writing false to the
            // preference first keeps replaceNotifications from adding it again.
            notifications.removeAt(0)
            notifyDataSetChanged()
        }
    }

    private fun bindGroupItem(userNotification: Notification2, holder: NotificationViewHolder) {
        // "GMGM" binds the cover through bindStringResources. The other code routed here ("GAMM")
        // uses a text cover from teamID.
        if (userNotification.type == "GMGM") {
            ParticipantViewBinder.bindStringResources(holder.image, userNotification.teamID)
        } else {
            ParticipantViewBinder.bindTextCover(holder.image, userNotification.teamID)
        }
        holder.actionText.setText(R.string.friend_group)
        holder.titleText.text = userNotification.texts[1]
        holder.itemView.setOnClickListener {
            val teamId = userNotification.teamID
            mListener.onTeamAction(teamId, userNotification)
        }
    }

    companion object {

        private const val ITEM_TYPE_OF_NORMAL_ACTION = 2

        private const val ITEM_TYPE_OF_DELETE_ACTION = 1

        private const val TRANSACTION_TYPE_DOCUSIGN = "TRANSACTION_TYPE_DOCUSIGN"

        private const val TRANSACTION_TYPE_TODO = "TRANSACTION_TYPE_TODO"

        private const val TRANSACTION_TYPE_APPROVAL = "TRANSACTION_TYPE_APPROVAL"

        private const val TRANSACTION_TYPE_ACKNOWLEDGE = "TRANSACTION_TYPE_ACKNOWLEDGE"

        private const val TRANSACTION_TYPE_LAUNCH_WEB_APP = "TRANSACTION_TYPE_LAUNCH_WEB_APP"

        private const val TRANSACTION_TYPE_FORM_REQUEST = "TRANSACTION_TYPE_FORM_REQUEST"

        private const val TRANSACTION_TYPE_MEET_REQUEST = "TRANSACTION_TYPE_MEET_REQUEST"

        private const val TRANSACTION_TYPE_FILE_REQUEST = "TRANSACTION_TYPE_FILE_REQUEST"

        /**
         * Orders the list with the guide item (empty type) first and everything else newest first.
         * The arguments are deliberately reversed in Long.compare, so createdTime 200 sorts before
         * createdTime 100. The guide check on the first argument comes before the one on the
         * second.
         */
        private fun compareNotifications(notification1: Notification2, notification2: Notification2): Int {
            if (StringUtils.isEmpty(notification1.type)) {
                return -1
            }
            return if (StringUtils.isEmpty(notification2.type)) {
                1
            } else java.lang.Long.compare(notification2.createdTime, notification1.createdTime)
        }
    }

    private fun bindTransactionTypeItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val transactionItem = Transaction()
        transactionItem.boardId = userNotification.boardId
        transactionItem.binder = userNotification.findBinder(userNotification.transactionId)

        // eventTime is formatted once and inserted into each type-specific message.
        val addTime = TimeFormatter.format(userNotification.eventTime)
        val group: IntArray
        val transactionType = userNotification.transactionType
        when (transactionType) {
            TRANSACTION_TYPE_APPROVAL -> {
                group = intArrayOf(R.drawable.ic_approval)
                holder.actionText.text = context.getString(R.string.added_new_approval, addTime)
            }
            TRANSACTION_TYPE_ACKNOWLEDGE -> {
                group = intArrayOf(R.drawable.ic_acknowledge)
                holder.actionText.text = context.getString(R.string.added_new_acknowledge, addTime)
            }
            TRANSACTION_TYPE_LAUNCH_WEB_APP -> {
                group = intArrayOf(R.drawable.ic_web_app)
                holder.actionText.text = context.getString(R.string.added_new_launch_web_app, addTime)
            }
            TRANSACTION_TYPE_FORM_REQUEST -> {
                group = intArrayOf(R.drawable.ic_form)
                holder.actionText.text = context.getString(R.string.added_new_form_request, addTime)
            }
            TRANSACTION_TYPE_DOCUSIGN -> {
                group = intArrayOf(R.drawable.ic_docusign)
                holder.actionText.text = context.getString(R.string.added_new_docusign, addTime)
            }
            else -> {
                group = intArrayOf(ActionTypeFactory.forType(userNotification.transactionType).withStatus(userNotification.status).build())
                holder.actionText.text = ActionTypeFactory.forType(userNotification.transactionType).describe(context, userNotification).build()
            }
        }
        ParticipantViewBinder.showColorCover(holder.image, group)
        holder.titleText.text = userNotification.texts[1]
        bindTransactionClickListener(holder, transactionItem, userNotification)
    }

    /**
     * Every transaction type shares this click path, which passes the Transaction built during
     * bind together with the notification.
     */
    private fun bindTransactionClickListener(holder: NotificationViewHolder, transactionItem: Transaction, userNotification: Notification2) {
        holder.itemView.setOnClickListener {
            mListener.onTransactionAction(transactionItem, userNotification)
        }
    }

    private fun bindApprovalItem(userNotification: Notification2, holder: NotificationViewHolder) {
        val transactionItem = Transaction()
        transactionItem.boardId = userNotification.boardId
        transactionItem.binder = userNotification.findBinder(userNotification.transactionId)
        val group: IntArray
        val transactionType = userNotification.transactionType
        when (transactionType) {
            TRANSACTION_TYPE_APPROVAL -> {
                group = intArrayOf(R.drawable.ic_approval)
                // The label depends on approvalType, compared by exact string.
                if (userNotification.approvalType == "TRAM_APPROVAL") {
                    holder.actionText.setText(R.string.waiting_for_your_approval)
                } else if (userNotification.approvalType == "TRAM_APPROVAL_REVIEW") {
                    holder.actionText.setText(R.string.waiting_for_your_review)
                } else {
                    holder.actionText.text = ActionTypeFactory.forType(userNotification.transactionType).describe(context, userNotification).build()
                }
            }
            TRANSACTION_TYPE_ACKNOWLEDGE -> {
                group = intArrayOf(R.drawable.ic_acknowledge)
                holder.actionText.setText(R.string.waiting_for_your_acknowledge)
            }
            TRANSACTION_TYPE_LAUNCH_WEB_APP -> {
                group = intArrayOf(R.drawable.ic_web_app)
                holder.actionText.setText(R.string.waiting_for_your_web_app)
            }
            TRANSACTION_TYPE_FORM_REQUEST -> {
                group = intArrayOf(R.drawable.ic_form)
                holder.actionText.setText(R.string.waiting_for_your_form)
            }
            TRANSACTION_TYPE_DOCUSIGN -> {
                group = intArrayOf(R.drawable.ic_docusign)
                // The label switches on isSigned between the signed text and the
                // signing-assignment text.
                holder.actionText.setText(if (userNotification.isSigned) R.string.fmt_signed else R.string.now_assigned_you_as_signing)
            }
            else -> {
                group = intArrayOf(ActionTypeFactory.forType(userNotification.transactionType).withStatus(userNotification.status).build())
                holder.actionText.text = ActionTypeFactory.forType(userNotification.transactionType).describe(context, userNotification).build()
            }
        }
        ParticipantViewBinder.showColorCover(holder.image, group)
        holder.titleText.text = userNotification.texts[1]
        bindTransactionClickListener(holder, transactionItem, userNotification)
    }
}
