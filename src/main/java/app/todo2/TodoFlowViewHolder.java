/*
 * Renders a to-do item from a workflow as a flow card and drives its start button. The constructor
 * looks up the views and reads the preview type from the saved arguments. bindTodo is the central
 * entry point: updateStatus and a failed start both call it again, and it fans out to bindDueDate,
 * bindItems, bindReminder, bindPreview and updatePreviewLabel. A start runs in three steps:
 * onClick sets starting and shows progress; the caller reports back through showStartedFeedback;
 * message 101 on messageHandler later hides the label. The flags starting, hidingScheduled and
 * actionVisible carry state between these calls.
 */
package app.todo2;

import app.evreza.StepViews;

import core.AppContext;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.action.AttachmentListUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.List;

import app.chat.transaction.TransactionStepHelper;

import app.actionobject.BaseFlowViewHolder;

import app.color.ThemeColors;

import app.model2.User;
import app.model2.TodoItem;
import app.model2.UserTeam;
import app.model2.WorkflowStep;
import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.Board;
import app.model2.BinderReference;

import app.util2.BinderUtil;
import app.util2.BinderActionUtil;
import app.util2.TimeFormatter;

import app.interactor.MyProfileInteractorImpl;

import ddr.DdrUtil;

import app.richtext.ClickCallbacks;
import app.link.LinkInfo;

/**
 * The view fields are assigned once in the private constructor, and the bind methods only toggle
 * and fill them. Several of them are used without a null check, so the layout must supply those
 * ids.
 */
public class TodoFlowViewHolder extends BaseFlowViewHolder<TodoItem> implements View.OnClickListener {
    private TextView previewHint;
    private TextView titleText;
    private ImageView iconView;
    private TextView nameText;
    private FlexibleRichTextView descriptionView;
    private TextView dueDateView;
    private ViewGroup listSection;
    private LinearLayout listView;
    private Button startButton;
    private TextView cancelView;
    private TextView reminderView;
    private View startContainer;
    private ProcessingView progressView;
    private LinearLayout previewContainer;
    private TextView stateText;
    private Space bottomSpace;
    /**
     * Set by onClick on the start button and cleared by showStartedFeedback or by the
     * hidingScheduled branch of bindTodo. While it is set, bindTodo keeps showing the progress
     * view instead of the button.
     */
    private boolean starting = false;
    /**
     * True between a successful start and either the delayed hide message or the next bindTodo,
     * whichever comes first.
     */
    private boolean hidingScheduled = false;
    private Bundle savedArguments;
    /**
     * Reset to false at the top of bindTodo's action branches and set by any branch that leaves
     * the action row or the reminder visible. bindTodo reads it last to decide whether bottomSpace
     * shows.
     */
    private boolean actionVisible = false;
    /**
     * Runs on the main looper, so the delayed hide touches the views on the UI thread even though
     * it fires 3000 ms after the post.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The hide posted by showStartedFeedback; clearing hidingScheduled here lets a
                // later bindTodo take its normal branches.
                case 101: {
                    if (startContainer != null)
                        startContainer.setVisibility(View.GONE);
                    if (cancelView != null)
                        cancelView.setVisibility(View.GONE);
                    hidingScheduled = false;
                }
                break;
            }
        }
    };

    /**
     * Public entry point that always passes shouldCompact as false to the private constructor.
     */
    public TodoFlowViewHolder(Context context, View itemView, BaseFlowViewHolder.ActionListener listener, Bundle savedArguments) {
        this(context, itemView, listener, false, savedArguments);
    }

    /**
     * Delegates row creation to AttachmentListUtils. The same actionListener handles clicks on
     * every attachment row.
     */
    private void addListItem(BinderReference itemCell) {
        AttachmentListUtils.addItemView(itemCell, context, listView, actionListener);
    }

    /**
     * Checks conditions in order, and the first one that blocks returns false. A completed item
     * cannot start. A plain to-do (no workflow step) cannot start when locked. A workflow step
     * assigned to someone other than the current user cannot start. Finally, step status 30, which
     * bindTodo labels as withdrawn, cannot start.
     */
    private boolean canStart() {
        if (item.isCompleted()) {
            return false;
        }
        if (item.getWorkflowStep() == null && isLocked()) {
            return false;
        }
        if (item.getWorkflowStep() != null && item.getAssignee() != null && !StepViews.isCurrentUser(item.getAssignee())) {
            return false;
        }
        return getStepStatus() != 30;
    }

    /**
     * Handles the single menu entry, id 2022, added by showPreviewMenu. Self-assigned items route
     * to onSelfAssignedMenuClick and all others to onMenuClick. It returns true for any id, so the
     * popup treats every click as consumed.
     */
    private boolean onPreviewMenuItem(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == 2022) {
            if (isSelfAssigned()) {
                if (actionListener != null) {
                    actionListener.onSelfAssignedMenuClick();
                }
            } else {
                if (actionListener != null) {
                    actionListener.onMenuClick();
                }
            }
        }
        return true;
    }

    /**
     * Anchors the popup to the status icon in the preview row, which is the only caller.
     */
    private void showPreviewMenu(ImageView parent, View v) {
        PopupMenu popup = new PopupMenu(context, parent);
        popup.getMenu().add(0, 2022, 0, StringRes.menu_edit);
        popup.setOnMenuItemClickListener(this::onPreviewMenuItem);
        popup.show();
    }

    /**
     * Forwards a long press on the description to the whole card root, so long-press handling on
     * itemView also works over the rich text. Returning true marks the event as consumed.
     */
    private static boolean triggerLongClick(View root, View view) {
        root.performLongClick();
        return true;
    }

    /**
     * Hides the due date when it is 0 or negative. A pending item shows the full date and time in
     * the secondary color. Otherwise the item shows TimeFormatter's relative due text. That text
     * uses the overdue color when the date is today or already past and the item is not completed,
     * and the secondary color otherwise.
     */
    private void bindDueDate(TodoItem todo) {
        long dueDate = todo.getDueDate();
        if (dueDateView != null) {
            dueDateView.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                if (item.isPending()) {
                    dueDateView.setTextColor(ThemeColors.getViewColor(dueDateView, ColorRes.textSecondaryColor));
                    String dueDateStr = context.getResources().getString(StringRes.due_date_format, TimeFormatter.formatDateTime(context, dueDate, todo.hasDueTime()));
                    dueDateView.setText(dueDateStr);
                } else {
                    dueDateView.setText(TimeFormatter.formatDueDate(context, dueDate, todo.isCompleted()));

                    if (!todo.isCompleted()) {
                        // Checking isToday first means a due time later today still shows as
                        // overdue, even though it is greater than currentTimeMillis.
                        if (TimeFormatter.isToday(dueDate)) {
                            dueDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, ColorRes2.overdue_text));
                        } else if (dueDate < System.currentTimeMillis()) {
                            dueDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, ColorRes2.overdue_text));
                        } else {
                            dueDateView.setTextColor(ThemeColors.getViewColor(dueDateView, ColorRes.textSecondaryColor));
                        }
                    } else {
                        dueDateView.setTextColor(ThemeColors.getViewColor(dueDateView, ColorRes.textSecondaryColor));
                    }
                }
            }
        }
    }

    /**
     * Shows a hint above the preview only for preview type 102. A pending item with step status 10
     * gets the assignee hint if the assignee is a placeholder, else the general hint. Any other
     * item not yet done gets the assignee hint only for a placeholder assignee. Everything else
     * hides the hint.
     */
    private void updatePreviewLabel() {
        // With a workflow step, any step status of 20 or above counts as done, for example 30 or
        // 50. Without one, only isCompleted counts.
        boolean isDone = item.getWorkflowStep() != null ? item.getWorkflowStep().getStatus() >= 20 : item.isCompleted();
        if (item != null && item.isPending() && mPreviewType == 102 && getStepStatus() == 10) {
            previewHint.setVisibility(View.VISIBLE);
            if (item.getAssignee() != null && item.getAssignee().isPlaceholder()) {
                previewHint.setText(context.getString(StringRes.preview_hint_assignee));
            } else {
                previewHint.setText(context.getString(StringRes.preview_hint));
            }
        } else if (!isDone && mPreviewType == 102) {
            if (item != null && item.getAssignee() != null && item.getAssignee().isPlaceholder()) {
                previewHint.setVisibility(View.VISIBLE);
                previewHint.setText(context.getString(StringRes.preview_hint_assignee));
            } else {
                previewHint.setVisibility(View.GONE);
            }
        } else {
            previewHint.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the assignee preview row from scratch on every bind. It picks the active or
     * disabled layout, fills it through StepViews, then sets the status badge and dims the row
     * when the assignee is unusable.
     */
    protected void bindPreview(BoardUser board) {
        View workflowDetail;
        // Clearing first is required because bindTodo runs again on every status change. Without
        // it, each rebind would add another preview row.
        previewContainer.removeAllViews();
        WorkflowStep runningStep = item.getWorkflowStep();
        boolean isDraft = runningStep != null && runningStep.getStatus() == 50;
        boolean canRun = false;
        // The item can run only if it is not completed, not pending, not at status 30 and not a
        // draft (status 50). Any of these states selects the disabled layout.
        if (!item.isCompleted() && !item.isPending() && getStepStatus() != 30 && !isDraft) {
            canRun = true;
            workflowDetail = LayoutInflater.from(context).inflate(LayoutRes.item_flow_preview, null, false);
        } else {
            workflowDetail = LayoutInflater.from(context).inflate(LayoutRes.item_flow_preview_disabled, null, false);
        }
        previewContainer.addView(workflowDetail);

        View okLayout = workflowDetail.findViewById(ViewIds2.ok);
        if (okLayout != null) {
            okLayout.setVisibility(View.GONE);
        }
        MXCoverView coverView = workflowDetail.findViewById(ViewIds2.cover_view);
        coverView.setAlpha(canRun ? 1f : 0.6f);
        TextView mainText = workflowDetail.findViewById(ViewIds2.tv_main);
        TextView subText = workflowDetail.findViewById(ViewIds2.tv_sub);
        TextView tipsText = workflowDetail.findViewById(ViewIds2.tv_tips);
        TextView moreTipsTxt = workflowDetail.findViewById(ViewIds2.tv_more_tips);
        ImageView statusIcon = workflowDetail.findViewById(ViewIds2.iv_status);
        ImageView actionIcon = workflowDetail.findViewById(ViewIds2.iv_action);
        ImageView undoIcon = workflowDetail.findViewById(ViewIds2.iv_undo);
        coverView.setVisibility(View.VISIBLE);
        actionIcon.setVisibility(View.GONE);
        undoIcon.setVisibility(View.GONE);
        subText.setVisibility(View.GONE);

        boolean disableAction = false;
        // StepViews fills the cover, names and action icons and returns the object it resolved as
        // the current assignee. That object drives the empty-team badge below.
        BaseObject current = StepViews.bindAssigneeViews(context, item.getBoardId(), savedArguments, mPreviewType, board, coverView, mainText, subText, actionIcon, undoIcon);
        // Preview types 100 and 101 count as private, and they never show the edit menu icon.
        boolean isPrivate = mPreviewType == 100 || mPreviewType == 101;
        Board loginBoard = new Board();
        loginBoard.setId(item.getBoardId());
        if (!isPrivate && canShowPreview()) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(DrawableIds.ic_more);
            statusIcon.setOnClickListener(v -> {
                showPreviewMenu(statusIcon, v);
            });
        } else {
            statusIcon.setVisibility(View.GONE);
        }

        int themeColor = ThemeColors.getThemeColor(context, ColorRes.themeColor, 0);
        int textColor = context.getResources().getColor(ColorRes2.badge_text);
        // A team with zero members gets an "unassigned" badge. The badge picks the group or member
        // plural from the team kind, formatted with quantity 0, and takes precedence over every
        // status badge.
        if ((current instanceof BoardUser user && user.isTeam() && user.getTeamMemberCount() == 0) ||
                (current instanceof UserTeam userTeam && userTeam.getMemberCount() == 0)) {
            int resId;
            if (current instanceof BoardUser) {
                resId = board.getTeam().isGroupTeam() ? PluralsRes.unassigned_group : PluralsRes.unassigned_member;
            } else {
                UserTeam userTeam = (UserTeam) current;
                resId = userTeam.isGroupTeam() ? PluralsRes.unassigned_group : PluralsRes.unassigned_member;
            }
            TransactionStepHelper.styleTextAsBadge(tipsText, context.getResources().getQuantityString(resId, 0, 0), themeColor, textColor);
        } else {
            // Badge precedence runs: completed, status 30 (withdrawn), pending, draft, and
            // otherwise in progress. A completed item therefore shows "completed" even if its step
            // status is 30.
            if (item.isCompleted()) {
                TransactionStepHelper.styleTextAsFilled(tipsText, context.getResources().getString(StringRes.completed), context.getResources().getColor(ColorRes2.completed_text));
            } else if (getStepStatus() == 30) {
                TransactionStepHelper.styleTextAsBadge(tipsText, context.getResources().getString(StringRes.withdrawn), themeColor, textColor);
            } else if (item.isPending()) {
                TransactionStepHelper.styleTextAsBadge(tipsText, context.getResources().getString(StringRes.pending), themeColor, textColor);
            } else if (isDraft) {
                TransactionStepHelper.styleTextAsBadge(tipsText, context.getResources().getString(StringRes.draft), themeColor, textColor);
            } else {
                TransactionStepHelper.styleTextAsFilled(tipsText, context.getResources().getString(StringRes.in_progress), ThemeColors.getViewColor(tipsText, ColorRes.textTertiaryColor));
            }
        }
        // An inactive team or a disabled or deleted user replaces the status badge with a themed
        // warning. It also sets disableAction, which dims the row and disables undo below.
        if (board instanceof BoardUser && board.isTeam() && board.isTeamDisabled()) {
            tipsText.setVisibility(View.GONE);
            moreTipsTxt.setVisibility(View.VISIBLE);
            moreTipsTxt.setText(AppContext.getString(board.getTeam().isGroupTeam() ? StringRes.group_inactive : StringRes.member_inactive));
            int color = ThemeColors.getViewColor(moreTipsTxt, ColorRes.themeColor);
            moreTipsTxt.setTextColor(color);
            mainText.setTextColor(ThemeColors.getViewColor(moreTipsTxt, ColorRes.themeColor));
            disableAction = true;
        } else if (board instanceof User && (board.isDisabled() || board.isDeleted())) {
            tipsText.setVisibility(View.GONE);
            moreTipsTxt.setVisibility(View.VISIBLE);
            String tips = AppContext.getString(StringRes.user_disabled);
            // Deleted takes precedence over disabled when both flags are set.
            if (board.isDeleted()) {
                tips = AppContext.getString(StringRes.user_deleted);
            }
            moreTipsTxt.setText(tips);
            int color = ThemeColors.getViewColor(moreTipsTxt, ColorRes.themeColor);
            moreTipsTxt.setTextColor(color);
            mainText.setTextColor(ThemeColors.getViewColor(moreTipsTxt, ColorRes.themeColor));
            disableAction = true;
        } else {
            tipsText.setVisibility(View.VISIBLE);
            moreTipsTxt.setVisibility(View.GONE);
        }

        // Final dimming. Only a runnable item with a usable assignee is shown at full alpha;
        // anything else is 0.6.
        coverView.setAlpha(canRun && !disableAction ? 1f : 0.6f);
        undoIcon.setEnabled(!disableAction);
        actionIcon.setAlpha(disableAction ? 0.6f : 1f);
    }

    /**
     * Decides whether the edit menu icon appears. A read-only board or a completed item never
     * shows it. A plain to-do shows it unless it is self-assigned. A workflow step shows it only
     * when BinderActionUtil.canReassign allows it.
     */
    protected boolean canShowPreview() {
        if (item == null) {
            return false;
        }
        boolean canShowPreview;
        Board currentBoard = new Board();
        currentBoard.setId(item.getBoardId());
        if (BinderUtil.isReadOnly(currentBoard) || item.isCompleted()) {
            canShowPreview = false;
        } else {
            canShowPreview = true;
        }
        if (item.getWorkflowStep() == null) {
            if (!canShowPreview || isSelfAssigned()) {
                return false;
            }
            return true;
        } else {
            if (canShowPreview && BinderActionUtil.canReassign(currentBoard.getOwner(), item.getCreator(), item.getAssignee(), true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assign mode 10 locks the item only inside a template binder. Mode 20 locks it unless the
     * current user is the assignee. Any other mode, or a null item, is unlocked.
     */
    protected boolean isLocked() {
        if (item == null) {
            return false;
        }
        int mode = ((TodoItem) item).getAssignMode();
        if (mode == 10 && binder != null && binder.isTemplate()) {
            return true;
        }
        if (mode == 20) {
            if (item.getAssignee() == null || !StepViews.isCurrentUser(item.getAssignee())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a template binder whose item has assignee type 10.
     */
    protected boolean isSelfAssigned() {
        // binder is set with a flow only (a to-do opened from its chat has none)
        if (binder != null && binder.isTemplate()) {
            if (item != null && ((TodoItem) item).getAssigneeType() == 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the visible start button is enabled, as opposed to visible. A non-editable
     * holder is always disabled. A workflow step is enabled only when it is not pending, not
     * completed and not at status 30, and the current user is its assignee. A plain to-do is
     * enabled when not locked.
     */
    public boolean canEnableAction() {
        if (!editable) {
            return false;
        }
        if (item.getWorkflowStep() != null) {
            if (item.isPending()) {
                return false;
            } else if (item.isCompleted()) {
                return false;
            } else if (getStepStatus() == 30) {
                return false;
            } else if (item.getAssignee() != null && StepViews.isCurrentUser(item.getAssignee())) {
                return true;
            }
            return false;
        }
        return !isLocked();
    }

    /**
     * Shows the "completed" label in cancelView, not a cancel action, for 3000 ms after a start
     * succeeds. Message 101 on messageHandler then hides it. When started is false (the start
     * failed) the starting flag is cleared and the to-do is bound again, so the start button returns.
     */
    public void showStartedFeedback(boolean started) {
        // On failure this returns early and rebinds, and bindTodo then falls through to the normal
        // canStart branch because starting is now false.
        if (!started) {
            starting = false;
            bindTodo((TodoItem) item);
            return;
        }
        if (cancelView != null) {
            if (started) {
                hidingScheduled = true;
                starting = false;
                startContainer.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                cancelView.setVisibility(View.VISIBLE);

                // If bindTodo runs before the 3000 ms pass, its hidingScheduled branch removes
                // this message and redraws, so the label never outlives a rebind.
                Message message = new Message();
                message.what = 101;
                messageHandler.sendMessageDelayed(message, 3000);
            }
        }
    }

    /**
     * Sets actionVisible but never clears it. It relies on bindTodo resetting the flag first and
     * calling this before bottomSpace is updated.
     */
    public void bindReminder(long reminderTime) {
        if (reminderTime > 0) {
            reminderView.setVisibility(View.VISIBLE);
            reminderView.setText(context.getString(StringRes.reminder_format, AndroidUtils.formatDateTime(reminderTime)));
            actionVisible = true;
        } else {
            reminderView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list hides the whole section. A non-empty list replaces any rows from an
     * earlier bind rather than appending to them.
     */
    public void bindItems(List<BinderReference> items) {
        if (items != null && !items.isEmpty()) {
            listSection.setVisibility(View.VISIBLE);
            if (listView != null) {
                listView.removeAllViews();
            }
            for (BinderReference reference : items) {
                addListItem(reference);
            }
        } else {
            listSection.setVisibility(View.GONE);
        }
    }

    public void bindTodo(TodoItem todo) {
        if (todo == null) {
            return;
        }
        nameText.setText(todo.getTitle());
        String desc = todo.getDescription();
        if (!TextUtils.isEmpty(desc)) {
            // The description is rendered with the current user's id, the workflow step and three
            // theme colors before it is set on the rich text view.
            desc = DdrUtil.render(desc, MyProfileInteractorImpl.getInstance().getUser().getUserId(), item.getWorkflowStep(), ThemeColors.getViewColor(descriptionView, ColorRes.mentionColor),
                    ThemeColors.getViewColor(descriptionView, ColorRes.textPrimaryColor), ThemeColors.getViewColor(descriptionView, ColorRes.linkColor), true);
            descriptionView.setText(desc);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        titleText.setText(context.getString(StringRes.todo));
        iconView.setImageResource(DrawableIds.ic_todo);
        BoardUser assignee = todo.getAssignee();
        actionVisible = false;
        // Action row branches, first match wins: status 30 hides everything. Pending shows a
        // disabled button, except for preview type 102 with another assignee. A pending hide
        // clears itself and rebinds. An in-flight start shows progress. An open item follows
        // canStart. A completed item hides the row.
        if (getStepStatus() == 30) {
            startContainer.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
        } else if (item.isPending()) {
            if (mPreviewType == 102 && (assignee == null || !StepViews.isCurrentUser(assignee))) {
                startContainer.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
            } else {
                startContainer.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                startButton.setEnabled(false);
                actionVisible = true;
            }
        } else if (hidingScheduled) {

            // Clearing both flags and cancelling message 101 before recursing ensures the second
            // pass skips this branch. That pass lands on the canStart or completed branch.
            starting = false;
            hidingScheduled = false;
            messageHandler.removeMessages(101);
            bindTodo(todo);

        } else if (starting) {
            startContainer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            actionVisible = true;
        } else if (!todo.isCompleted()) {
            // canStart is evaluated three times, so button visibility, container visibility and
            // actionVisible always agree for one bind.
            startButton.setVisibility(canStart() ? View.VISIBLE : View.GONE);
            startContainer.setVisibility(canStart() ? View.VISIBLE : View.GONE);
            cancelView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            startButton.setEnabled(canEnableAction());
            if (canStart()) {
                actionVisible = true;
            }
        } else {
            startContainer.setVisibility(View.GONE);
        }

        // Label precedence mirrors bindPreview: completed, status 30, draft (50), otherwise the
        // fixed progress text "0/1".
        if (item.isCompleted()) {
            stateText.setText(context.getString(StringRes.completed));
            stateText.setTextColor(context.getResources().getColor(ColorRes2.completed_text));
        } else if (getStepStatus() == 30) {
            stateText.setText(context.getString(StringRes.withdrawn));
            stateText.setTextColor(context.getResources().getColor(ColorRes2.withdrawn_text));
        } else if (item.getWorkflowStep() != null && item.getWorkflowStep().getStatus() == 50) {
            stateText.setText(context.getString(StringRes.draft));
            stateText.setTextColor(ThemeColors.getViewColor(stateText, ColorRes.textSecondaryColor));
        } else {
            stateText.setTextColor(ThemeColors.getViewColor(stateText, ColorRes.textSecondaryColor));
            stateText.setText("0/1");
        }

        // These calls must follow the action branches. bindReminder can still set actionVisible,
        // and bottomSpace reads the flag only after it.
        bindDueDate(todo);
        bindItems(todo.getReferences());
        bindReminder(todo.getReminderTime());
        bindPreview(todo.getAssignee());
        bottomSpace.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
        updatePreviewLabel();
    }

    @Override
    public void updateStatus(int status) {
        super.updateStatus(status);
        bindTodo((TodoItem) item);
    }

    @Override
    public void bindActionView(View view, int flag) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds2.btn_start) {
            starting = true;
            if (actionListener != null) {
                actionListener.onStartClick(true);
            }
            startButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Description setup is skipped when the layout has no description view. startButton and
     * cancelView are used directly, so those ids must exist.
     */
    private TodoFlowViewHolder(Context context, View itemView, ActionListener listener, boolean shouldCompact, Bundle savedArguments) {
        super(context, itemView, listener, shouldCompact);
        previewHint = itemView.findViewById(ViewIds2.tv_preview_hint);
        titleText = itemView.findViewById(ViewIds2.tv_title);
        iconView = itemView.findViewById(ViewIds2.iv_icon);
        nameText = itemView.findViewById(ViewIds2.tv_name);
        descriptionView = itemView.findViewById(ViewIds2.tv_description);
        if (descriptionView != null) {
            descriptionView.setImgClickable(true);
            descriptionView.setTextColor(ThemeColors.getViewColor(descriptionView, ColorRes.textPrimaryColor));
            // The content width is the screen width minus 32 dp, for example 1080 px minus 96 px
            // at 3x density.
            descriptionView.setContentWidth((int) FragmentNavigator.getScreenSize(this.context).width - FragmentNavigator.dpToPx(context, 32.0f));
            descriptionView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Clicks, link clicks and content clicks are routed through ClickCallbacks.
                    // Image clicks do nothing here even though images are made clickable.
                    ClickCallbacks.onViewClick(this, v);
                }

                @Override
                public void onImageClick(ImageView imageView) {

                }

                @Override
                public boolean onViewLongClick(View v) {
                    return triggerLongClick(itemView, v);
                }

                @Override
                public void onLinkClick(LinkInfo info) {
                    ClickCallbacks.onLinkClick(this, info);
                }

                @Override
                public void onContentClick(View v) {
                    ClickCallbacks.onContentClick(this, v);
                }
            });
            descriptionView.setOnLongClickListener(v -> triggerLongClick(itemView, v));
        }
        dueDateView = itemView.findViewById(ViewIds2.tv_due_date);
        listSection = itemView.findViewById(ViewIds2.layout_list_section);
        listView = itemView.findViewById(ViewIds2.layout_list);
        startButton = itemView.findViewById(ViewIds2.btn_start);
        startButton.setOnClickListener(this);
        cancelView = itemView.findViewById(ViewIds2.tv_cancel);
        // The cancel view is styled once as a "completed" label with its own background.
        // showStartedFeedback only toggles its visibility.
        cancelView.setTextColor(this.context.getResources().getColor(ColorRes2.done_label_text));
        cancelView.setText(this.context.getString(StringRes.completed));
        cancelView.setBackgroundResource(DrawableIds.bg_done_label);
        reminderView = itemView.findViewById(ViewIds2.tv_reminder);
        startContainer = itemView.findViewById(ViewIds2.layout_start);
        progressView = itemView.findViewById(ViewIds2.progress_view);
        previewContainer = itemView.findViewById(ViewIds2.layout_preview);
        stateText = itemView.findViewById(ViewIds2.tv_state);
        bottomSpace = itemView.findViewById(ViewIds2.space_bottom);

        this.savedArguments = savedArguments;

        // Without saved arguments, mPreviewType keeps the base class value. With them, a missing
        // key falls back to 102.
        if (savedArguments != null) {
            mPreviewType = savedArguments.getInt("workflow_preview_type", 102);
        }
        // Logs the resolved preview type, which decides private mode, the preview hint and the
        // pending-branch visibility.
        Log.d("TodoFlowViewHolder", "TodoFlowViewHolder: mPreviewType={}", mPreviewType);
    }
}
