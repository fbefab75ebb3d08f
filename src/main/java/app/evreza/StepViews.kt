/*
 * Builds the list rows that show each step of a flow with its assignee, an order number and a
 * status label, and holds the status and label rules those rows use. addStepItemView,
 * addTransactionStepView and addAssigneeView each inflate one detached row, pick the current or
 * plain layout, choose a status through an ordered chain of checks, grey out deleted or disabled
 * assignees and append the row to the parent. The last two route the assignee through
 * bindAssignee, whose return value drives their empty-team check. Nothing is kept between calls,
 * so the builders can be called in any order.
 */
package app.evreza

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import app.call.util.SessionUtils
import app.callbacks.AssigneeType
import app.chat.transaction.TransactionStepHelper
import app.color.ThemeColors
import core.AppContext
import app.step.ActionStep
import app.model2.BaseObject
import app.model2.Board
import app.model2.BoardUser
import app.model2.BinderReference
import app.model2.Feed
import app.model2.Transaction
import app.model2.User
import app.model2.UserTeam
import app.model2.WorkflowRole
import parcel.ParcelUtil
import app.actionobject.BaseFlowViewHolder
import app.res.ColorRes
import app.res.ColorRes2
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import app.util2.DisplayNameUtils
import contact.ContactInfo
import com.belrazo.binder.ui.action.ActionPermissions
import com.belrazo.binder.ui.action.ActionStepCallbacks
import com.belrazo.binder.ui.action.ActionUtils
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder

class StepViews {
    companion object {
        /**
         * Maps a completion type and a transaction type to a label string; any pair not listed
         * returns null, so callers must handle a missing label. Example: completionType 20 with
         * transactionType 30 falls to the inner else and yields null, while completionType 10 with
         * the same type yields one of the two file-request strings.
         */
        fun getActionLabel(
            context: Context,
            transactionType: Int,
            completionType: Int,
            assigneeType: AssigneeType
        ): String? {
            return when (completionType) {
                10 -> {
                    when (transactionType) {
                        10 -> context.getString(StringRes.Approval_Action)
                        20 -> context.getString(StringRes.Acknowledgement_Action)
                        // The assignee type is compared by identity, which is enough for enum
                        // constants: only UPLOADER picks the uploader wording, every other type
                        // gets the general file-request string.
                        30 -> context.getString(if (assigneeType === AssigneeType.UPLOADER) StringRes.File_Request_Action_Uploader else StringRes.File_Request_Action)
                        50 -> context.getString(StringRes.Form_Action)
                        79 -> context.getString(StringRes.Decision_Action)
                        else -> {
                            null
                        }
                    }
                }

                // Completion type 20 has "all" variants only for transaction types 10, 20 and 79;
                // types 30 and 50 have no entry here and give null.
                20 -> {
                    when (transactionType) {
                        10 -> context.getString(StringRes.Approval_Action_All)
                        20 -> context.getString(StringRes.Acknowledgement_Action_All)
                        79 -> context.getString(StringRes.Decision_Action_All)
                        else -> {
                            null
                        }
                    }
                }

                else -> {
                    null
                }
            }
        }

        /**
         * Starts from the status of the feed's first step and, only when that status is 0, derives
         * 30 or 20 from the action that the step's first action log points at; a feed with no
         * steps returns 0.
         */
        @JvmStatic
        fun getFeedStatus(feed: Feed): Int {
            var status = 0
            val step = feed.steps.getOrNull(0)
            if (step != null)
                // The also block stores the step's status before the comparison, so a non-zero
                // status is returned unchanged without looking at the transaction.
                if (step.status.also { status = it } == 0) {
                    val binder = feed.transaction
                    val steps = binder.steps
                    // Finds the transaction's own copy of this step by matching sequence numbers;
                    // only the first match is used below.
                    val filterSteps =
                        steps.filter { s -> s.sequence == step.sequence }
                    if (!filterSteps.isEmpty()) {
                        val assignedLogs =
                            filterSteps.get(0).actionLogs
                        // When the status is 0 the feed step must carry at least one action log,
                        // since actionLogs[0] is read; the transaction step's log with that same
                        // sequence then names the action taken.
                        val assignLog =
                            assignedLogs.firstOrNull { l ->
                                l.sequence == step.actionLogs[0].sequence
                            }
                        // A missing log leaves the key null, so no action matches and the method
                        // falls through to return 0.
                        val stepDataKey = assignLog?.actionId
                        val actions = filterSteps.get(0)
                            .actions
                        val action =
                            actions.firstOrNull { a ->
                                a.id == stepDataKey
                            }
                        // Example: the log points at an action of type ACTION_TYPE_DECLINE, so 30
                        // is returned; ACTION_TYPE_COMPLETE gives 20; any other type, or no
                        // matching action, keeps the status of 0.
                        if (TextUtils.equals(action?.type, "ACTION_TYPE_DECLINE"))
                            return 30
                        else if (TextUtils.equals(action?.type, "ACTION_TYPE_COMPLETE")) return 20
                    }
                }
            return status
        }

        /**
         * Whether all steps of the transaction share a single order number
         * and its uploader group has type 10.
         */
        @JvmStatic
        fun isSingleUploadGroup(transaction: Transaction): Boolean {
            // Group steps by their order number
            val steps = ActionUtils.getSteps(transaction)
            val groupedSteps = steps.groupBy { it.orderNumber }

            // Only one distinct order number
            if (groupedSteps.size == 1) {
                // Example: order numbers [1, 1, 1] form one group, so the uploader group is looked
                // up; [1, 2] makes two groups and returns false without that lookup. A null group
                // also returns false.
                val group = ActionUtils.getGroup(transaction, AssigneeType.UPLOADER)
                if (group != null && group.type == 10)
                    return true
            }

            return false
        }

        /**
         * Statuses 20, 30 and 40 count as finished here: addStepItemView uses this so that, for
         * action type 75, a step holding one of them is not marked current even when its order
         * number is the current one.
         */
        private fun isTerminalStatus(status: Int): Boolean {
            return status == 20 || status == 30 || status == 40
        }

        /**
         * Returns the transaction's references that belong to this step, in the order
         * getReferences(null) gives them. A reference tagged with a step sequence is kept only for
         * the step with that sequence; an untagged one is kept only when its creator is the
         * signed-in user.
         */
        fun getReferencesForStep(
            transaction: Transaction,
            step: Transaction.TransactionStep
        ): List<BinderReference> {
            val result =
                mutableListOf<BinderReference>()
            val references =
                transaction.getReferences(null)

            // Filter references based on customDataStepSequence and creator
            for (ref in references) {
                // Example: for step sequence 3, a reference tagged 3 is kept and one tagged 5 is
                // skipped, while an untagged one survives only if the signed-in user created it,
                // whichever step is asked for.
                val customStepSequence = ref.customDataStepSequence
                if (customStepSequence != null) {
                    if (step.sequence != customStepSequence) {
                        continue
                    }
                } else if (!ref.creator.isSignedInUser) {
                    continue
                }
                result.add(ref)
            }
            return result
        }

        /** The current user is [user], or a member of the team it stands for. */
        @JvmStatic
        fun isCurrentUser(user: User?): Boolean {
            // A null user is never current; the team branch needs a BoardUser of group type, so
            // any other User counts only through isMyself.
            return user != null && (user.isMyself || user is BoardUser && user.isGroupType && user.isCurrentUserInTeam)
        }

        /**
         * This alias and the two after it all delegate to isCurrentUser, so they always agree for
         * the same user; changing isCurrentUser changes each of them.
         */
        @JvmStatic
        fun isAssignedToMe(user: User?): Boolean = isCurrentUser(user)

        @JvmStatic
        fun isUserAssignee(user: User?): Boolean = isCurrentUser(user)

        @JvmStatic
        fun isAssigneeVisible(user: User?): Boolean = isCurrentUser(user)

        /** The other upload steps of [step]'s step group. */
        @JvmStatic
        fun getUploadersInSameGroup(
            transaction: Transaction,
            step: Transaction.TransactionStep
        ): List<Transaction.TransactionStep> {
            // Keeps uploader steps whose groupId equals this step's and drops the step itself by
            // id, so a step alone in its group yields an empty list.
            return ActionUtils.getUploaderSteps(transaction)
                .filter { it.groupId == step.groupId && it.id != step.id }
        }

        /**
         * Gives the same result as isCurrentUser for a BoardUser, with the team test written
         * first; null returns false.
         */
        @JvmStatic
        fun isAssigneeActive(assignee: BoardUser?): Boolean {
            return (assignee != null && assignee.isGroupType && assignee.isCurrentUserInTeam) || assignee != null && assignee.isMyself
        }

        /**
         * Builds one row for an ActionStep and appends it to parent, or drops it when parent is
         * null. The row is current only when the step has started, no preparation gates it and its
         * order number is the current one; for action type 75 its status must also fail
         * isTerminalStatus. The current flag picks the highlighted layout, the accent order number
         * and the full-opacity avatar.
         */
        @JvmStatic
        fun addStepItemView(
            context: Context,
            parent: ViewGroup?,
            step: ActionStep,
            actionType: Int,
            curOrderNum: Int,
            showIndex: Int,
            onlyOneOrderNum: Boolean,
            isNotStarted: Boolean,
            isCompletedPreparationStep: Boolean,
            isNeedPrepareBeforeCurrentStep: Boolean,
            isPrepareStep: Boolean
        ) {
            val view: View
            // Example: curOrderNum 2, step order 2, status 20 and actionType 75 gives false
            // because status 20 is terminal; the same step with actionType 30 is current.
            val isCurrent =
                !isNotStarted && !isCompletedPreparationStep && !isNeedPrepareBeforeCurrentStep && (if (actionType == 75) curOrderNum == step.orderNumber && !isTerminalStatus(
                    step.status
                ) else curOrderNum == step.orderNumber)
            view = if (isCurrent)
                // Inflating with a null parent and attachToRoot false returns a detached view;
                // parent.addView at the end is what places it, after all binding is done.
                LayoutInflater.from(context).inflate(LayoutRes.item_step_assignee_current, null, false)
            else
                LayoutInflater.from(context).inflate(LayoutRes.item_step_assignee, null, false)
            val assigneeLayout =
                view.findViewById<View>(ViewIds2.layout_order)
            val txtOrderNumber =
                view.findViewById<TextView>(ViewIds2.tv_order_number)
            val assigneeAvatar =
                view.findViewById<MXCoverView>(ViewIds2.avatar_view)
            val assigneeName =
                view.findViewById<TextView>(ViewIds2.tv_assignee_name)
            val labelMe =
                view.findViewById<TextView>(ViewIds2.tv_label_me)
            val externalSession =
                view.findViewById<ImageView>(ViewIds2.iv_external)
            val teamReference =
                view.findViewById<ImageView>(ViewIds2.iv_team_indicator)
            val stepStatusText =
                view.findViewById<TextView>(ViewIds2.tv_step_status)
            val stepStatusNotAvailableText =
                view.findViewById<TextView>(ViewIds2.tv_step_status_unavailable)
            // The optional markers are hidden first so that only the assignee branch below decides
            // which of them appear.
            labelMe.visibility = View.GONE
            externalSession.visibility = View.GONE
            teamReference.visibility = View.GONE
            // The order column is hidden when the caller reports a single order number; showIndex
            // is still written into it either way.
            assigneeLayout.visibility = if (onlyOneOrderNum) View.GONE else View.VISIBLE
            txtOrderNumber?.text = showIndex.toString()
            if (isCurrent) {
                txtOrderNumber.setTextColor(
                    ThemeColors.getViewColor(
                        txtOrderNumber,
                        ColorRes.colorAccent
                    )
                )
            }
            val assignee =
                step.assignee
            // A null assignee shows the Unassigned string and then takes the last branch below,
            // where the me label stays hidden.
            assigneeName.text = if (assignee != null) DisplayNameUtils.getFullName(assignee) else context.getString(
                StringRes.Unassigned
            )
            assigneeAvatar.visibility = View.VISIBLE
            val boardPerson =
                assignee as? BoardUser
            // Three assignee shapes: a group-type BoardUser shows as a team with a clickable team
            // indicator, a WorkflowRole shows a role cover, and anything else, including null,
            // shows as a person with the me label when it is the current user.
            if (boardPerson != null && boardPerson.isGroupType) {
                ParticipantViewBinder.showItemCover(
                    assigneeAvatar,
                    boardPerson
                )
                teamReference.visibility = View.VISIBLE
                // For a team the external marker follows the team statistics; in the person branch
                // it follows SessionUtils.isUnsupportedSession on the user instead.
                externalSession.visibility =
                    if (SessionUtils.isNotifiableItem(boardPerson.statistics)) View.VISIBLE else View.GONE
                // The listener opens the team's member list; teamReference.isEnabled is set from
                // isEnable at the end of this method.
                teamReference.setOnClickListener { v: View? ->
                    startTeamMemberFromUser(
                        context,
                        boardPerson,
                        v
                    )
                }
            } else if (assignee is WorkflowRole) {
                ParticipantViewBinder.showPersonCover(
                    assigneeAvatar,
                    step.assignee
                )
            } else {
                labelMe.visibility = if (assignee != null && assignee.isMyself) View.VISIBLE else View.GONE
                externalSession.visibility =
                    if (SessionUtils.isUnsupportedSession(assignee)) View.VISIBLE else View.GONE
                ParticipantViewBinder.showItemWithSelf(
                    assigneeAvatar,
                    assignee,
                    false
                )
            }
            // The status comes from the first matching case: completed preparation, empty team,
            // not started, current, finished for type 75, then a waiting text. A statusTextBgColor
            // of 0 marks the text as filled rather than a badge, so each branch that clears it
            // also switches the style.
            var statusText: String? = null
            var statusTextColor =
                ThemeColors.getThemeColor(context, ColorRes.colorTextSecondary, 0)
            var statusTextBgColor =
                context.resources.getColor(ColorRes2.status_badge_background)
            if (!isCompletedPreparationStep) {
                // An empty team wins over every state except a completed preparation; the plural
                // form is chosen by memberCount, which is 0 here.
                if (boardPerson != null && boardPerson.isGroupType && boardPerson.memberCount == 0) {
                    statusText =
                        context.resources.getQuantityString(
                            if (boardPerson.statistics.isAcdType) PluralsRes.acd_team_no_members else PluralsRes.team_no_members,
                            boardPerson.memberCount,
                            boardPerson.memberCount
                        )
                } else if (isNotStarted) {
                    // Not started: type 75 shows the copy or sign wording by step type 100;
                    // otherwise a preparation step shows Not_Started when its assignee is a role
                    // and Waiting_To_Prepare for a person or team, and any other step shows
                    // Not_Started.
                    statusText =
                        if (actionType == 75)
                            (if (step.transactionStepType == 100)
                                context.getString(StringRes.Awaiting_Copy)
                            else
                                context.getString(StringRes.Waiting_To_Sign))
                        else
                            if (isPrepareStep)
                                // Read as (boardPerson is a role) OR (assignee is a WorkflowRole),
                                // since && binds tighter than ||.
                                if (boardPerson != null && boardPerson.isRole || assignee is WorkflowRole)
                                    context.getString(StringRes.Not_Started)
                                else
                                    context.getString(StringRes.Waiting_To_Prepare)
                            else
                                context.getString(StringRes.Not_Started)
                } else if (isCurrent) {
                    // The current step uses the accent color with no badge background.
                    statusTextColor = ThemeColors.getViewColor(stepStatusText, ColorRes.colorAccent)
                    statusText = if (actionType == 75)
                        (if (step.transactionStepType == 100)
                            context.getString(StringRes.Awaiting_Copy)
                        else
                            context.getString(StringRes.Signing))
                    else context.getString(StringRes.In_Progress)
                    statusTextBgColor = 0
                } else if (actionType == 75 && step.status == 20) {
                    // Only action type 75 has a finished wording in this chain, copied or signed
                    // by step type 100; for any other action type a status of 20 reaches the
                    // waiting branch below.
                    statusText =
                        (if (step.transactionStepType == 100)
                            context.getString(StringRes.Copied)
                        else
                            context.getString(StringRes.Signed))
                    statusTextColor = context.resources.getColor(ColorRes2.status_completed)
                    statusTextBgColor = 0
                } else {
                    statusText =
                        if (actionType == 75)
                            (if (step.transactionStepType == 100)
                                context.getString(StringRes.Awaiting_Copy)
                            else
                                context.getString(StringRes.Waiting_To_Sign))
                        else if (actionType == 30) {
                            // For action type 30, the waiting text depends on whether the step has
                            // any action of type ACTION_TYPE_UPLOAD; these two strings come from
                            // AppContext rather than the passed context.
                            if (step.actions.any { detail ->
                                    detail.type == "ACTION_TYPE_UPLOAD"
                                }) {
                                AppContext.getString(StringRes.Waiting_To_Upload)
                            } else {
                                AppContext.getString(StringRes.waiting_to_review)
                            }
                        }
                        else
                            context.getString(StringRes.Waiting)
                }
            } else {
                // A completed preparation step overrides every other state, including an empty
                // team.
                statusText = context.getString(StringRes.Completed)
                statusTextColor = context.resources.getColor(ColorRes2.status_completed)
                statusTextBgColor = 0
            }
            // A non-zero background draws the text as a badge; 0, set by the completed, current
            // and finished branches, draws it filled in the text color.
            if (statusTextBgColor != 0) TransactionStepHelper.styleTextAsBadge(
                stepStatusText,
                statusText,
                statusTextColor,
                statusTextBgColor
            ) else TransactionStepHelper.styleTextAsFilled(
                stepStatusText,
                statusText,
                statusTextColor
            )
            // Deleted applies only to group-type BoardUsers; disabled applies to any assignee that
            // is disabled or removed from the board. Either one replaces the status with the
            // unavailable text and greys the name.
            val isUserDeleted =
                (boardPerson != null && boardPerson.isGroupType && boardPerson.isGroupBoardUserDeleted)
            val isUserDisabled =
                assignee != null && (assignee.isDisabled || assignee.isDeletedFromBoard)
            val isEnable = !(isUserDeleted || isUserDisabled)
            if (isUserDeleted) {
                stepStatusText.visibility = View.GONE
                stepStatusNotAvailableText.visibility = View.VISIBLE
                stepStatusNotAvailableText.text =
                    AppContext.getString(if (boardPerson!!.statistics.isAcdType) StringRes.Team_Deleted_Acd else StringRes.Team_Deleted)
                stepStatusNotAvailableText.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
                assigneeName.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
            } else if (isUserDisabled) {
                stepStatusText.visibility = View.GONE
                stepStatusNotAvailableText.visibility = View.VISIBLE
                var text =
                    AppContext.getString(StringRes.User_Disabled)
                // Removal from the board takes priority over the disabled wording when both hold.
                if (assignee!!.isDeletedFromBoard) {
                    text = AppContext.getString(StringRes.User_Removed)
                }
                stepStatusNotAvailableText.text = text
                stepStatusNotAvailableText.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
                assigneeName.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
            } else {
                stepStatusText.visibility = View.VISIBLE
                stepStatusNotAvailableText.visibility = View.GONE
            }
            assigneeAvatar.visibility = View.VISIBLE
            // Example: a current step whose assignee is enabled shows the avatar at 1.0; a current
            // step with a disabled assignee, or any step that is not current, shows it at 0.6.
            assigneeAvatar.alpha = if (isCurrent && isEnable) 1f else 0.6f
            teamReference.isEnabled = isEnable
            externalSession.alpha = if (isEnable) 1f else 0.6f
            parent?.addView(view)
        }

        /**
         * Builds one row for a transaction step, binds the assignee through bindAssignee, picks a
         * status from the step and transaction states, and adds a reassign menu when the
         * conversation allows it. The row is current only when its order number is the current one
         * and the step, the transaction and the permission object all report it as running.
         */
        fun addTransactionStepView(
            context: Context,
            args: Bundle,
            parent: ViewGroup,
            transaction: Transaction,
            curOrderNum: Int,
            showIndex: Int,
            onlyOneOrderNum: Boolean,
            step: Transaction.TransactionStep,
            stepInterface: ActionPermissions,
            actionListener: ActionStepCallbacks?
        ) {
            val view: View
            val transactionStatus = transaction.status
            // Every one of these must hold; for example, a skipped or blocked step at the current
            // order number still uses the plain layout and is never current.
            val isCurrent =
                curOrderNum == step.orderNumber && !step.isInactive && !transaction.isClosed && !stepInterface.isNotStarted() && !stepInterface.isCanceled() && !stepInterface.isSkipped() && !stepInterface.isBlocked()
            view = if (isCurrent) LayoutInflater.from(context)
                .inflate(LayoutRes.item_step_assignee_current, null, false) else LayoutInflater.from(
                context
            ).inflate(LayoutRes.item_step_assignee, null, false)
            val assigneeLayout =
                view.findViewById<View>(ViewIds2.layout_order)
            val txtOrderNumber =
                view.findViewById<TextView>(ViewIds2.tv_order_number)
            val assigneeAvatar =
                view.findViewById<MXCoverView>(ViewIds2.avatar_view)
            val assigneeName =
                view.findViewById<TextView>(ViewIds2.tv_assignee_name)
            val labelMe =
                view.findViewById<TextView>(ViewIds2.tv_label_me)
            val externalSession =
                view.findViewById<ImageView>(ViewIds2.iv_external)
            val teamReference =
                view.findViewById<ImageView>(ViewIds2.iv_team_indicator)
            val stepStatusText =
                view.findViewById<TextView>(ViewIds2.tv_step_status)
            val stepStatusNotAvailableText =
                view.findViewById<TextView>(ViewIds2.tv_step_status_unavailable)
            val txtOptionMenu =
                view.findViewById<ImageView>(ViewIds2.iv_option_menu)
            assigneeLayout.visibility = if (onlyOneOrderNum) View.GONE else View.VISIBLE
            if (isCurrent) {
                txtOrderNumber.setTextColor(
                    ThemeColors.getViewColor(
                        txtOrderNumber,
                        ColorRes.colorAccent
                    )
                )
            }
            txtOrderNumber.text = showIndex.toString()
            val assignee =
                step.assignee
            // bindAssignee may return the role's assigned user or team instead of the step's
            // assignee (preview type 101), so the empty-team check below uses the returned object
            // while the deleted and disabled checks read assignee.
            val assigneeView = bindAssignee(
                context,
                transaction.binderId,
                args,
                stepInterface.previewType(),
                assignee,
                assigneeAvatar,
                assigneeName,
                labelMe,
                externalSession,
                teamReference
            )

            // finally set the status
            var statusText: String? = null
            var statusTextColor =
                ThemeColors.getThemeColor(context, ColorRes.colorTextSecondary, 0)
            var statusTextBgColor =
                context.resources.getColor(ColorRes2.status_badge_background)
            val declinedTextColor =
                ThemeColors.getThemeColor(context, ColorRes.colorDeclinedText, 0)
            val declinedTextBgColor =
                context.resources.getColor(ColorRes2.status_declined_background)
            // isActive is set only in the in-progress branch below, so the avatar reaches full
            // opacity only for a step that gets the progress text, not for every current row.
            var isActive = false
            val boardPerson =
                assigneeView as? BoardUser
            // The empty-team check covers both shapes bindAssignee can return, a group-type
            // BoardUser or a UserTeam; either with memberCount 0 wins over every other status.
            if ((boardPerson != null && boardPerson.isGroupType && boardPerson.memberCount == 0)
                || (assigneeView is UserTeam && assigneeView.memberCount == 0)
            ) {
                // assignee is not null here, because bindAssignee returns a non-null object only
                // when assignee is non-null; the plural count is taken from assignee, not from the
                // returned object.
                statusText =
                    context.resources.getQuantityString(
                        if (if (boardPerson != null) boardPerson.statistics.isAcdType
                            else assigneeView is UserTeam && assigneeView.isAcdType
                        ) PluralsRes.acd_team_no_members else PluralsRes.team_no_members,
                        assignee!!.memberCount,
                        assignee.memberCount
                    )
            } else if (!stepInterface.isNotStarted()) {
                // Once started, the step status decides first: 20 shows a finished wording from
                // getStepStatusText, 30 shows Declined or Canceled, 40 shows Skipped; any other
                // status looks at the transaction status and the permission flags in order.
                when (step.status) {
                    20 -> {
                        statusText = getStepStatusText(transaction, step)
                        statusTextColor = AppContext.getColor(ColorRes2.status_completed)
                        statusTextBgColor = 0
                    }

                    30 -> {
                        statusText = getTransactionStatusText(transaction, step)
                        // Only the Declined wording gets the declined colors; Canceled keeps the
                        // default badge colors. The comparison is on the localized string, so both
                        // sides come from AppContext.
                        if (statusText == AppContext.getString(StringRes.Declined)) {
                            statusTextColor = declinedTextColor
                            statusTextBgColor = declinedTextBgColor
                        }
                    }

                    40 -> statusText = context.getString(StringRes.Skipped)

                    else -> {
                        // Example: a step still at status 10 in a transaction with status 30 shows
                        // the finished wording, with 50 Expired and with 40 Canceled. Only when
                        // none of these and no canceled or skipped flag apply does isCurrent
                        // choose between the progress and waiting texts.
                        if (transactionStatus == 30) {
                            statusText = getStepStatusText(transaction, step)
                            statusTextColor = AppContext.getColor(ColorRes2.status_completed)
                            statusTextBgColor = 0
                        } else if (transactionStatus == 50) {
                            statusText = context.getString(StringRes.Expired)
                        } else if (transactionStatus == 40) {
                            statusText = context.getString(StringRes.Canceled)
                        } else if (stepInterface.isCanceled()) {
                            statusText = context.getString(StringRes.Canceled)
                        } else if (stepInterface.isSkipped()) {
                            statusText = context.getString(StringRes.Skipped)
                        } else if (isCurrent) {
                            statusText = getProgressStatusText(transaction, step)
                            statusTextColor =
                                ThemeColors.getViewThemeColor(stepStatusText, ColorRes.colorAccent, 0)
                            statusTextBgColor = 0
                            isActive = true
                        } else {
                            statusText = getWaitingStatusText(transaction, step)
                        }
                    }
                }
            } else {
                // Not started: type 75 transactions use the copy or sign wording by step type 100;
                // every other type overwrites it with Not_Started.
                val stepType = step.transactionStepType
                statusText = if (stepType == 100)
                    context.getString(StringRes.Awaiting_Copy)
                else
                    context.getString(StringRes.Waiting_To_Sign)
                if (transaction.transactionType != 75)
                    statusText = AppContext.getString(StringRes.Not_Started)
            }
            if (statusTextBgColor != 0)
                TransactionStepHelper.styleTextAsBadge(
                    stepStatusText,
                    statusText,
                    statusTextColor,
                    statusTextBgColor
                )
            else
                TransactionStepHelper.styleTextAsFilled(
                    stepStatusText,
                    statusText,
                    statusTextColor
                )
            // These checks read the step's assignee directly, not the object bindAssignee
            // returned.
            val isUserDeleted =
                (assignee != null && assignee.isGroupType && assignee.isGroupBoardUserDeleted)
            val isUserDisabled =
                (assignee != null && (assignee.isDisabled || assignee.isDeletedFromBoard))
            val isEnable = !(isUserDeleted || isUserDisabled)
            if (isUserDeleted) {
                stepStatusText.visibility = View.GONE
                stepStatusNotAvailableText.visibility = View.VISIBLE
                stepStatusNotAvailableText.text =
                    AppContext.getString(if (assignee!!.statistics.isAcdType) StringRes.Team_Deleted_Acd else StringRes.Team_Deleted)
                stepStatusNotAvailableText.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
                assigneeName.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
            } else if (isUserDisabled) {
                stepStatusText.visibility = View.GONE
                stepStatusNotAvailableText.visibility = View.VISIBLE
                stepStatusNotAvailableText.text =
                    if (assignee!!.isDeletedFromBoard) AppContext.getString(
                        StringRes.User_Removed
                    ) else AppContext.getString(
                        StringRes.User_Disabled
                    )
                stepStatusNotAvailableText.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
                assigneeName.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
            } else {
                stepStatusText.visibility = View.VISIBLE
                stepStatusNotAvailableText.visibility = View.GONE
            }
            assigneeAvatar.visibility = View.VISIBLE
            assigneeAvatar.alpha = if (isActive && isEnable) 1f else 0.6f
            teamReference.isEnabled = isEnable
            externalSession.alpha = if (isEnable) 1f else 0.6f
            // A Board is built from the transaction's board id so its owner can be read and the
            // requested-conversation test can run on it.
            val board =
                Board().also { it.setObjectId(transaction.boardId) }
            val owner = board.owner
            val conversationType = transaction.transactionType
            // The reassign menu appears only when all hold: a requested conversation, preview type
            // 102, an open transaction, type 78 only with provider Jumio, neither type 75 nor 77,
            // an active step, a first step that is not pending, and canReassign allowing it for
            // this owner, creator and assignee. Otherwise the option icon keeps its layout
            // visibility.
            if (BinderUtil
                    .isRequestedConversation(board) && stepInterface.previewType() == 102 && !transaction.isClosed &&
                (conversationType != 78 || TextUtils.equals(
                    transaction.provider,
                    "Jumio"
                )) && conversationType != 75 && conversationType != 77 &&
                !step.isInactive && !TransactionStepHelper.isFirstStepPending(transaction)
            ) {
                if (BinderActionUtil.canReassign(owner, transaction.creator, assignee, true)) {
                    txtOptionMenu.visibility = View.VISIBLE
                    txtOptionMenu.setImageResource(DrawableIds.ic_more_options)
                    // Tapping the icon opens a popup whose one entry calls
                    // actionListener.onStepStarted with this step.
                    txtOptionMenu.setOnClickListener { v: View ->
                        showStepMenu(
                            context,
                            txtOptionMenu,
                            actionListener,
                            step,
                            v
                        )
                    }
                }
            }
            parent.addView(view)
        }

        /**
         * Builds a row for a single BoardUser with no order column. The highlighted layout is
         * chosen by isStepProgress alone, and its reassign entry calls
         * preparationCallback.onPrepareClick instead of a step callback.
         */
        @JvmStatic
        fun addAssigneeView(
            context: Context,
            parent: ViewGroup,
            binderObject: Board,
            actionType: Int,
            args: Bundle,
            stepAssignee: BoardUser,
            isCompleted: Boolean,
            isStepProgress: Boolean,
            previewType: Int,
            preparationCallback: BaseFlowViewHolder.PreparationCallback?
        ) {
            val view: View
            view = if (isStepProgress) {
                LayoutInflater.from(context).inflate(LayoutRes.item_step_assignee_current, null, false)
            } else {
                LayoutInflater.from(context).inflate(LayoutRes.item_step_assignee, null, false)
            }
            val assigneeLayout =
                view.findViewById<View>(ViewIds2.layout_order)
            val assigneeAvatar =
                view.findViewById<MXCoverView>(ViewIds2.avatar_view)
            val assigneeName =
                view.findViewById<TextView>(ViewIds2.tv_assignee_name)
            val labelMe =
                view.findViewById<TextView>(ViewIds2.tv_label_me)
            val externalSession =
                view.findViewById<ImageView>(ViewIds2.iv_external)
            val stepStatusText =
                view.findViewById<TextView>(ViewIds2.tv_step_status)
            val stepStatusNotAvailableText =
                view.findViewById<TextView>(ViewIds2.tv_step_status_unavailable)
            val txtOptionMenu =
                view.findViewById<ImageView>(ViewIds2.iv_option_menu)
            val teamReference =
                view.findViewById<ImageView>(ViewIds2.iv_team_indicator)
            // The order column is always hidden here, and no order number is written.
            assigneeLayout.visibility = View.GONE

            // add the assignees details.
            val assignedTo = bindAssignee(
                context, binderObject.binderId, args,
                previewType,
                stepAssignee,
                assigneeAvatar,
                assigneeName,
                labelMe,
                externalSession,
                teamReference
            )

            // finally set the status
            var statusText: String? = null
            var statusTextColor =
                ThemeColors.getThemeColor(context, ColorRes.colorTextSecondary, 0)
            var statusTextBgColor =
                context.resources.getColor(ColorRes2.status_badge_background)
            var isActive = false
            // Preview types 100 and 101 always show Not_Started, ahead of the empty-team,
            // completed and progress checks.
            if (previewType == 100 || previewType == 101) {
                statusText = AppContext.getString(StringRes.Not_Started)
            } else if ((assignedTo is BoardUser && assignedTo.isGroupType && assignedTo.memberCount == 0) ||
                (assignedTo is UserTeam && assignedTo.memberCount == 0)
            ) {
                // The test uses the object bindAssignee returned, while the plural count comes
                // from stepAssignee.
                statusText =
                    context.resources.getQuantityString(
                        if (if (assignedTo is BoardUser) assignedTo.statistics.isAcdType
                            else assignedTo is UserTeam && assignedTo.isAcdType
                        ) PluralsRes.acd_team_no_members else PluralsRes.team_no_members,
                        stepAssignee.memberCount,
                        stepAssignee.memberCount
                    )
            } else if (isCompleted) {
                // After the empty-team check the order is: isCompleted gives Completed, then
                // Waiting_To_Prepare when not in progress, then In_Progress with the accent color,
                // no badge and a full-opacity avatar.
                statusText = AppContext.getString(StringRes.Completed)
                statusTextColor = AppContext.getColor(ColorRes2.status_completed)
                statusTextBgColor = 0
            } else if (!isStepProgress) {
                statusText = AppContext.getString(StringRes.Waiting_To_Prepare)
            } else {
                statusText = AppContext.getString(StringRes.In_Progress)
                statusTextColor = ThemeColors.getViewThemeColor(stepStatusText, ColorRes.colorAccent, 0)
                statusTextBgColor = 0
                isActive = true
            }
            if (statusTextBgColor != 0)
                TransactionStepHelper.styleTextAsBadge(
                    stepStatusText,
                    statusText,
                    statusTextColor,
                    statusTextBgColor
                )
            else
                TransactionStepHelper.styleTextAsFilled(
                    stepStatusText,
                    statusText,
                    statusTextColor
                )
            // stepAssignee is a non-null parameter here, so these tests need no null checks.
            val isUserDeleted = stepAssignee.isGroupType && stepAssignee.isGroupBoardUserDeleted
            val isUserDisabled = stepAssignee.isDisabled || stepAssignee.isDeletedFromBoard
            if (isUserDeleted) {
                stepStatusText.visibility = View.GONE
                stepStatusNotAvailableText.visibility = View.VISIBLE
                stepStatusNotAvailableText.text = AppContext.getString(if (stepAssignee.statistics.isAcdType) StringRes.Team_Deleted_Acd else StringRes.Team_Deleted)
                stepStatusNotAvailableText.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
                assigneeName.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
            } else if (isUserDisabled) {
                stepStatusText.visibility = View.GONE
                stepStatusNotAvailableText.visibility = View.VISIBLE
                stepStatusNotAvailableText.text = if (stepAssignee.isDeletedFromBoard) AppContext.getString(StringRes.User_Removed) else AppContext.getString(StringRes.User_Disabled)
                stepStatusNotAvailableText.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
                assigneeName.setTextColor(
                    ThemeColors.getViewColor(
                        stepStatusNotAvailableText,
                        ColorRes.colorTextSecondary
                    )
                )
            } else {
                stepStatusText.visibility = View.VISIBLE
                stepStatusNotAvailableText.visibility = View.GONE
            }
            assigneeAvatar.visibility = View.VISIBLE
            assigneeAvatar.alpha = if (isActive && !(isUserDeleted || isUserDisabled)) 1f else 0.6f
            teamReference.isEnabled = !(isUserDeleted || isUserDisabled)
            externalSession.alpha = if (isUserDeleted || isUserDisabled) 0.6f else 1f
            val owner = binderObject.owner
            val status = binderObject.latestWorkflow?.status
            // The reassign menu needs the board's latest workflow at status 10, preview type 102,
            // an action type other than 77, isCompleted false and canReassign allowing it with no
            // creator; a missing workflow makes status null and leaves the menu hidden.
            if (status == 10 && previewType == 102 && actionType != 77 && !isCompleted) {
                if (BinderActionUtil.canReassign(owner, null, stepAssignee, true)) {
                    txtOptionMenu.visibility = View.VISIBLE
                    txtOptionMenu.setImageResource(DrawableIds.ic_more_options)
                    txtOptionMenu.setOnClickListener { v: View ->
                        showAssignMenu(
                            context,
                            txtOptionMenu,
                            preparationCallback,
                            v
                        )
                    }
                }
            }
            parent.addView(view)
        }

        /** bindAssignee, as the to-do page calls it (sub text = the "me" label, action/undo icons = external/team). */
        @JvmStatic
        fun bindAssigneeViews(
            context: Context,
            binderId: String,
            args: Bundle,
            previewType: Int,
            assignee: BoardUser?,
            avatarView: MXCoverView,
            nameView: TextView,
            meView: TextView,
            externalIv: ImageView,
            teamIndicatorIv: ImageView?
        ): BaseObject? = bindAssignee(
            context, binderId, args, previewType, assignee,
            avatarView, nameView, meView, externalIv, teamIndicatorIv
        )

        /**
         * Shows the assignee in the given views and returns the object that is displayed
         * for it: the assignee itself, or the role's assigned user or team in preview 101.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun bindAssignee(
            context: Context,
            binderId: String,
            mFragmentArgs: Bundle,
            mPreviewType: Int,
            assignee: BoardUser?,
            avatarView: MXCoverView,
            nameView: TextView,
            meView: TextView,
            externalIv: ImageView,
            teamIndicatorIv: ImageView?
        ): BaseObject? {
            // assignedTo starts as the assignee and is replaced only in preview type 101 when a
            // matched role has an assigned User or UserTeam; it is what the row builders test for
            // an empty team.
            var assignedTo: BaseObject? = assignee
            // With no assignee every marker is hidden, an empty User() fills the avatar and the
            // name shows Unassigned.
            if (assignee == null) {
                externalIv.visibility = View.GONE
                teamIndicatorIv?.visibility = View.GONE
                meView.visibility = View.GONE
                ParticipantViewBinder.showItemWithSelf(
                    avatarView,
                    User(),
                    false
                )
                nameView.text = context.getString(StringRes.Unassigned)
            } else {
                // userId holds the assignee's display name; roles are matched by checking whether
                // it contains a role id or role name as a substring.
                val userId = assignee.displayName
                // Preview types 100, 101 and 102 each bind differently; any other type leaves
                // every view as inflated and returns the assignee.
                when (mPreviewType) {
                    100 -> {
                        // On API 33 and above the typed getParcelable overload is used; older
                        // releases only have the untyped one, which is deprecated on newer
                        // releases.
                        val availableRoles: Parcelable? =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                mFragmentArgs.getParcelable("workflow_role_labels", Parcelable::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                mFragmentArgs.getParcelable("workflow_role_labels")
                            }
                        // The unchecked cast takes the bundle entry as a map of role id to label;
                        // when the map is null, no name or avatar is set and only the two markers
                        // below are hidden.
                        val roleLabels = ParcelUtil.toMap(availableRoles) as Map<String, String>?
                        if (roleLabels != null) {
                            for (roleId in roleLabels.keys) {
                                // The first role id, in the map's iteration order, that the
                                // display name contains wins; with no match, the name and avatar
                                // stay as inflated.
                                if (!TextUtils.isEmpty(userId) && userId.contains(roleId)) {
                                    nameView.text = roleLabels[roleId]
                                    meView.visibility = View.GONE
                                    ParticipantViewBinder.showPersonCover(
                                        avatarView,
                                        WorkflowRole(roleId, roleLabels[roleId] ?: "")
                                    )
                                    break
                                }
                            }
                        }
                        externalIv.visibility = View.GONE
                        teamIndicatorIv?.visibility = View.GONE
                    }

                    // Preview 101 resolves a role to whoever is assigned to it: a User shows as a
                    // person, a UserTeam as a team with a member-list link, and a role with no
                    // assignment shows its label. The loop does not stop at a match, so when
                    // several role ids match, the last one handled sets the views and assignedTo.
                    101 -> {
                        val sdkInt = Build.VERSION.SDK_INT
                        val assignedRolesParcel: Parcelable? =
                            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                                mFragmentArgs.getParcelable("workflow_assigned_roles", Parcelable::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                mFragmentArgs.getParcelable("workflow_assigned_roles")
                            }
                        val assignedRoles = ParcelUtil.toMap(assignedRolesParcel) as Map<String, ContactInfo<*>?>?
                        val availableRoles: Parcelable? =
                            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                                mFragmentArgs.getParcelable("workflow_role_labels", Parcelable::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                mFragmentArgs.getParcelable("workflow_role_labels")
                            }
                        val roleLabels = ParcelUtil.toMap(availableRoles) as Map<String, String>?
                        if (roleLabels != null) {
                            for (roleId in roleLabels.keys) {
                                if (!TextUtils.isEmpty(userId) && userId.contains(roleId)) {
                                    // assignedRoles must be present in the bundle whenever a role
                                    // label matches, since it is dereferenced with !!.
                                    val roleAssignment = assignedRoles!![roleId]
                                    if (roleAssignment != null) {
                                        val member = roleAssignment.`object`
                                        if (member is User) {
                                            ParticipantViewBinder.showItemWithSelf(avatarView, member, false)
                                            externalIv.visibility =
                                                if (SessionUtils.isUnsupportedSession(member)) View.VISIBLE else View.GONE
                                            meView.visibility = if (member.isMyself) View.VISIBLE else View.GONE
                                            nameView.text = DisplayNameUtils.getFullName(member)
                                            teamIndicatorIv?.visibility = View.GONE
                                        } else {
                                            // A member that is neither a User nor a UserTeam is
                                            // skipped without changing the views or assignedTo.
                                            if (member !is UserTeam) {
                                                continue
                                            }
                                            ParticipantViewBinder.showResourceCover(avatarView, member)
                                            meView.visibility = View.GONE
                                            nameView.text = member.name
                                            teamIndicatorIv?.visibility = View.VISIBLE
                                            externalIv.visibility =
                                                if (SessionUtils.isNotifiableItem(member)) View.VISIBLE else View.GONE
                                            teamIndicatorIv?.setOnClickListener {
                                                startTeamMemberFromReference(
                                                    context,
                                                    member,
                                                    it
                                                )
                                            }
                                        }
                                        // Reached for both User and UserTeam members; this is how
                                        // the row builders see the resolved member instead of the
                                        // role.
                                        assignedTo = member as BaseObject?
                                    } else {
                                        nameView.text = roleLabels[roleId]
                                        meView.visibility = View.GONE
                                        ParticipantViewBinder.showPersonCover(
                                            avatarView,
                                            WorkflowRole(roleId, roleLabels[roleId] ?: "")
                                        )
                                        externalIv.visibility = View.GONE
                                        teamIndicatorIv?.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }

                    102 -> {
                        // Preview 102 shows the assignee as stored: a role by its workflow role
                        // label, a group as a team, anyone else as a person.
                        if (assignee.isRole) {
                            externalIv.visibility = View.GONE
                            teamIndicatorIv?.visibility = View.GONE
                            meView.visibility = View.GONE
                            var workflowRole: WorkflowRole? = null
                            // Reads the roles of the latest workflow of the board with this binder
                            // id; that workflow and its role list must exist, since the result is
                            // dereferenced with !!.
                            val roles =
                                Board().also { it.setObjectId(binderId) }.latestWorkflow?.roles!!
                            for (role in roles) {
                                // Each role is cast to WorkflowRole; the first whose roleName
                                // appears in the display name is used, and with none the avatar
                                // gets null and the name shows Unassigned.
                                if (userId.contains((role as WorkflowRole).roleName)) {
                                    workflowRole = role
                                    break
                                }
                            }
                            ParticipantViewBinder.showPersonCover(avatarView, workflowRole)
                            if (workflowRole != null) {
                                nameView.text = workflowRole.roleLabel
                            } else {
                                nameView.text = AppContext.getString(StringRes.Unassigned)
                            }
                        } else if (assignee.isGroupType) {
                            meView.visibility = View.GONE
                            // A team shows its teamName and team statistics, and its indicator
                            // opens the member list from those statistics.
                            nameView.text = assignee.teamName
                            teamIndicatorIv?.visibility = View.VISIBLE
                            externalIv.visibility =
                                if (SessionUtils.isNotifiableItem(assignee.statistics)) View.VISIBLE else View.GONE
                            ParticipantViewBinder.showResourceCover(
                                avatarView,
                                assignee.statistics
                            )
                            teamIndicatorIv?.setOnClickListener {
                                startTeamMemberFromAssignee(
                                    context,
                                    assignee,
                                    it
                                )
                            }
                        } else {
                            meView.visibility = if (assignee.isMyself) View.VISIBLE else View.GONE
                            nameView.text =
                                DisplayNameUtils.getFullName(assignee)
                            ParticipantViewBinder.showItemWithSelf(
                                avatarView,
                                assignee,
                                false
                            )
                            externalIv.visibility =
                                if (SessionUtils.isUnsupportedSession(assignee)) View.VISIBLE else View.GONE
                            teamIndicatorIv?.visibility = View.GONE
                        }
                    }

                    else -> {
                    }
                }
            }
            return assignedTo
        }

        /**
         * Transaction types 10, 75 and 78 make the condition false and give Declined; any other
         * type gives Canceled. Example: type 20 makes the condition true, so the else branch
         * returns Canceled. addTransactionStepView compares the result with Declined to choose the
         * declined colors.
         */
        private fun getTransactionStatusText(
            transaction: Transaction, step: Transaction.TransactionStep
        ): String {
            return when (transaction.transactionType != 10 && transaction.transactionType != 75 && transaction.transactionType != 78) {
                false -> AppContext.getString(StringRes.Declined)
                else -> AppContext.getString(StringRes.Canceled)
            }
        }

        /**
         * Finished wording per transaction type: type 10 says Approved unless the step type is
         * 200, type 75 says Copied or Signed by step type 100, and types without an entry say
         * Completed.
         */
        private fun getStepStatusText(transaction: Transaction, step: Transaction.TransactionStep): String {
            return when (transaction.transactionType) {
                10 -> when (step.transactionStepType) {
                    200 -> AppContext.getString(StringRes.Completed)
                    else -> AppContext.getString(StringRes.Approved)
                }

                20 -> AppContext.getString(StringRes.Acknowledged)

                40 -> AppContext.getString(StringRes.Booked)

                75 -> if (step.transactionStepType == 100)
                    AppContext.getString(StringRes.Copied)
                else
                    AppContext.getString(StringRes.Signed)

                else -> AppContext.getString(StringRes.Completed)
            }
        }

        /**
         * Type 75 gets the copy or signing wording by step type 100; every other type shows
         * In_Progress.
         */
        private fun getProgressStatusText(transaction: Transaction, step: Transaction.TransactionStep): String {
            return when (transaction.transactionType) {
                75 -> if (step.transactionStepType == 100)
                    AppContext.getString(StringRes.Awaiting_Copy)
                else
                    AppContext.getString(StringRes.Signing)
                else -> AppContext.getString(StringRes.In_Progress)
            }
        }

        /**
         * Type 75 waits to copy or sign by step type 100, type 30 chooses upload or review by
         * ActionUtils.hasUploadAction, type 77 always waits for review, and other types show
         * Waiting.
         */
        private fun getWaitingStatusText(transaction: Transaction, step: Transaction.TransactionStep): String {
            return when (transaction.transactionType) {
                75 -> if (step.transactionStepType == 100)
                    AppContext.getString(StringRes.Awaiting_Copy)
                else
                    AppContext.getString(StringRes.Waiting_To_Sign)

                30 -> if (ActionUtils.hasUploadAction(step))
                    AppContext.getString(StringRes.Waiting_To_Upload)
                else AppContext.getString(StringRes.waiting_to_review)

                77 -> AppContext.getString(StringRes.waiting_to_review)
                else -> AppContext.getString(StringRes.Waiting)
            }
        }

        /**
         * The popup is anchored to the option icon, and its one entry takes the string resource id
         * as its title.
         */
        private fun showAssignMenu(
            context: Context, cell: ImageView, callback: BaseFlowViewHolder.PreparationCallback?, view: View
        ) {
            val m = PopupMenu(context, cell)
            // 2023: menu item id of the reassign entry
            m.menu.add(0, 2023, 0, StringRes.Reassign)
            m.setOnMenuItemClickListener { item: MenuItem ->
                onAssignMenuItemClicked(
                    callback,
                    item
                )
            }
            m.show()
        }

        /**
         * Returns true for any item, so the popup treats every click as handled; only item 2023
         * reaches the callback, and a null callback does nothing.
         */
        private fun onAssignMenuItemClicked(callback: BaseFlowViewHolder.PreparationCallback?, item: MenuItem): Boolean {
            if (item.itemId == 2023) {
                if (callback != null) {
                    callback.onPrepareClick()
                }
            }
            return true
        }

        /**
         * Same shape as showAssignMenu, with item id 2022 handled by onStepMenuItemClicked for
         * this step.
         */
        private fun showStepMenu(
            context: Context, cell: ImageView,
            actionListener: ActionStepCallbacks?, step: Transaction.TransactionStep, view: View
        ) {
            val m = PopupMenu(context, cell)
            // 2022: menu item id of the reassign entry
            m.menu.add(0, 2022, 0, StringRes.Reassign)
            m.setOnMenuItemClickListener { item: MenuItem ->
                onStepMenuItemClicked(
                    actionListener, step, item
                )
            }
            m.show()
        }

        /**
         * Returns true for every item; only item 2022 with a non-null listener starts the step.
         */
        private fun onStepMenuItemClicked(
            actionListener: ActionStepCallbacks?,
            step: Transaction.TransactionStep,
            item: MenuItem
        ): Boolean {
            if (item.itemId == 2022) {
                if (actionListener != null) {
                    actionListener.onStepStarted(step)
                }
            }
            return true
        }

        /**
         * Opens the team member list for a group-type assignee from its statistics, using the
         * context that built the row.
         */
        private fun startTeamMemberFromUser(context: Context, person: BoardUser, v: View?) {
            val intent = TeamMemberListActivity.createIntent(context, person.statistics)
            context.startActivity(intent)
        }

        /**
         * Same as startTeamMemberFromUser; called from the group branch of bindAssignee's preview
         * 102 case.
         */
        private fun startTeamMemberFromAssignee(
            context: Context,
            reference: BoardUser,
            v: View?
        ) {
            val intent =
                TeamMemberListActivity.createIntent(context, reference.statistics)
            context.startActivity(intent)
        }

        /**
         * Opens the member list directly from a UserTeam, used in bindAssignee's preview 101 case
         * when a role's member is a team.
         */
        private fun startTeamMemberFromReference(
            context: Context,
            reference: UserTeam,
            v: View?
        ) {
            val intent = TeamMemberListActivity.createIntent(context, reference)
            context.startActivity(intent)
        }
    }
}
