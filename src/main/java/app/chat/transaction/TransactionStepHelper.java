/*
 * Builds the row views that show each step group of a transaction, and supplies helpers that
 * group, classify and check the raw steps. addStepView inflates one row and chooses its layout,
 * status label, colors and avatar opacity from the transaction status, the step group status and
 * the display mode, then appends it to the parent. buildStepGroups turns steps into StepGroup
 * objects, either bucketed by group id or one per step, and classifyStepGroups reduces that list
 * to a small layout code. isSequenceComplete and isFirstStepPending inspect the raw step list, and
 * the state label is styled through styleTextAsFilled or styleTextAsBadge.
 */
package app.chat.transaction;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import app.actionobject.BaseFlowViewHolder;

import app.call.util.SessionUtils;

import app.color.ThemeColors;

import app.model2.BoardUser;
import app.model2.Transaction;

import app.evreza.StepViews;

import app.util2.DisplayNameUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import core.AppContext;

public class TransactionStepHelper {

    /**
     * Mode 1 shows one assignee per row with a status driven mainly by the group status; mode 2
     * hides the cover view and any other mode shows it. Nothing is added when parentView is null.
     */
    public static void addStepView(Context context, ViewGroup parentView, final Transaction transaction, final StepGroup stepGroup, int transactionStepId, int stepIndex, int position, int mode, final BaseFlowViewHolder.ActionListener actionListener) {
        if (parentView == null) {
            return;
        }
        View stepContainer;
        final boolean needTodoInProcess;
        int myTransactionStatus = transaction.getStatus();
        // In mode 1 a row uses the current layout when the transaction status is below 30 and the
        // group status below 20. Example: transaction 10 with group 10 gives the current layout,
        // group 20 the plain one. The top connector line is hidden either way.
        if (mode == 1) {
            if (myTransactionStatus < 30 && stepGroup.getStatus() < 20) {
                needTodoInProcess = true;
                stepContainer = LayoutInflater.from(context).inflate(LayoutRes.transaction_step_current, null, false);
                stepContainer.findViewById(ViewIds2.step_top_line).setVisibility(View.GONE);
            } else {
                needTodoInProcess = false;
                stepContainer = LayoutInflater.from(context).inflate(LayoutRes.transaction_step, null, false);
                stepContainer.findViewById(ViewIds2.step_top_line).setVisibility(View.GONE);
            }
        } else {
            // Outside mode 1 only the group whose id equals transactionStepId is current, and only
            // while the transaction status is below 30.
            if (transactionStepId == stepGroup.getId() && myTransactionStatus < 30) {
                needTodoInProcess = true;
                stepContainer = LayoutInflater.from(context).inflate(LayoutRes.transaction_step_current, null, false);
            } else {
                needTodoInProcess = false;
                stepContainer = LayoutInflater.from(context).inflate(LayoutRes.transaction_step, null, false);
            }
        }

        // These two colors are defaults that the branches below overwrite; a grayTextColor of 0
        // later selects the filled label style instead of the badge.
        int accentColor = ThemeColors.getThemeColor(context, ColorRes.accentColor, 0);
        int grayTextColor = context.getResources().getColor(ColorRes2.gray_text);

        TextView stepIndexTV = stepContainer.findViewById(ViewIds2.step_index);
        MXCoverView coverView = stepContainer.findViewById(ViewIds2.step_cover);
        TextView stepName = stepContainer.findViewById(ViewIds2.step_name);
        TextView externalName = stepContainer.findViewById(ViewIds2.step_external);
        TextView stepStateTV = stepContainer.findViewById(ViewIds2.step_state);
        TextView stepDeleteLabelTV = stepContainer.findViewById(ViewIds2.step_delete_label);
        ImageView completeMark = stepContainer.findViewById(ViewIds2.step_complete_mark);
        TextView unreadTV = stepContainer.findViewById(ViewIds2.step_unread);
        MXGroupStepsProgressView stepsProgress = stepContainer.findViewById(ViewIds2.steps_progress);
        ImageView unsupportedIcon = stepContainer.findViewById(ViewIds2.step_unsupported_icon);
        // In mode 1 needTodoInProcess does not imply the id match, so the id and status are tested
        // again; a transaction type of 0 never gets the active index color.
        if (needTodoInProcess && transaction.getType() != 0 && transactionStepId == stepGroup.getId() && myTransactionStatus < 30) {
            stepIndexTV.setTextColor(ThemeColors.getViewColor(stepIndexTV, ColorRes.activeColor));
        }
        // hasState marks a row with a settled outcome and stepDeleted a removed or disabled
        // assignee; either one dims the cover to 0.6 alpha at the end.
        boolean hasState = false;

        boolean stepDeleted = false;
        BoardUser assignee = stepGroup.getAssignee();
        // Mode 1 reads the assignee without a null check, so it expects every step group passed in
        // this mode to have one.
        if (mode == 1) {

            unsupportedIcon.setVisibility((SessionUtils.isUnsupportedSession(assignee)) ? View.VISIBLE : View.GONE);
            stepName.setText(DisplayNameUtils.getUserShortName(assignee));

            externalName.setVisibility((assignee.isExternal()) ? View.VISIBLE : View.GONE);
            ParticipantViewBinder.showItemWithSelf(coverView, assignee, false);
            coverView.setVisibility(View.VISIBLE);
            hasState = true;
            String statusText;
            // Group status is tested before transaction status, so group 20, 30 or 40 wins.
            // Example: group 20 in a transaction with status 40 still shows a completed-style
            // label for its type rather than canceled.
            if (stepGroup.getStatus() == 20) {
                if (transaction.getType() == 20) {
                    statusText = AppContext.getString(StringRes.acknowledged);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                } else if (transaction.getType() == 10) {
                    statusText = AppContext.getString(StringRes.approved);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                } else if (transaction.getType() == 75) {
                    if (stepGroup.getActionType() == 100) {
                        statusText = AppContext.getString(StringRes.reviewed);
                    } else {
                        statusText = AppContext.getString(StringRes.submitted);
                    }
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                } else if (transaction.getType() == 40) {
                    statusText = AppContext.getString(StringRes.uploaded);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                } else if (transaction.getType() == 79) {
                    statusText = AppContext.getString(StringRes.completed);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                } else {
                    statusText = AppContext.getString(StringRes.completed);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                }
            } else if (stepGroup.getStatus() == 30) {
                // Types 10, 75 and 78 show a filled declined label; other types show canceled in
                // the badge style.
                if (transaction.getType() == 10 || transaction.getType() == 75 || transaction.getType() == 78) {
                    statusText = AppContext.getString(StringRes.declined);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_declined));
                } else {
                    statusText = AppContext.getString(StringRes.canceled);
                    styleTextAsBadge(stepStateTV, statusText, accentColor, grayTextColor);
                }
            } else if (stepGroup.getStatus() == 40) {
                statusText = AppContext.getString(StringRes.skipped);
                styleTextAsBadge(stepStateTV, statusText, accentColor, grayTextColor);
            } else if (myTransactionStatus == 30) {
                if (transaction.getType() == 20) {
                    statusText = AppContext.getString(StringRes.acknowledged);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                } else {
                    statusText = AppContext.getString(StringRes.approved);
                    styleTextAsFilled(stepStateTV, statusText, AppContext.getColor(ColorRes2.step_completed));
                }
            } else if (myTransactionStatus == 50) {
                statusText = AppContext.getString(StringRes.expired);
                styleTextAsBadge(stepStateTV, statusText, accentColor, grayTextColor);
            } else if (myTransactionStatus == 40) {
                statusText = AppContext.getString(StringRes.canceled);
                styleTextAsBadge(stepStateTV, statusText, accentColor, grayTextColor);
            } else {
                // The review or action text survives only for type 75; every other type is
                // overwritten with in progress. hasState is cleared so the cover stays fully
                // opaque unless the assignee is deleted or disabled.
                if (stepGroup.getActionType() == 100) {
                    statusText = context.getString(StringRes.pending_review);
                } else {
                    statusText = context.getString(StringRes.pending_action);
                }
                if (transaction.getType() != 75) {
                    statusText = AppContext.getString(StringRes.in_progress);
                }
                hasState = false;
                styleTextAsFilled(stepStateTV, statusText, ThemeColors.getViewColor(stepStateTV, ColorRes.activeColor));
            }

            // The completion mark and progress bar are for group rows, so mode 1 hides them; the
            // null checks allow layouts that lack them.
            if (completeMark != null) {
                completeMark.setVisibility(View.GONE);
            }
            if (stepsProgress != null) {
                stepsProgress.setVisibility(View.GONE);
            }
        } else {

            if (mode == 2) {
                if (coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
            } else {
                if (coverView != null) {
                    coverView.setVisibility(View.VISIBLE);
                }
            }

            stepIndexTV.setText(String.valueOf(stepIndex));
            // Group rows show up to three assignee avatars and summarise progress; an empty
            // statusText at the end means the progress bar is shown instead of a label.
            if (stepGroup.isGroup()) {
                ParticipantViewBinder.showTopThree(coverView, stepGroup.getAssignees());
                stepName.setText(stepGroup.getName());
                String statusText = "";
                externalName.setVisibility(View.GONE);
                completeMark.setVisibility(View.VISIBLE);
                // Starts as the completed count and is raised to the total when the transaction
                // status is 30, so 2 of 5 becomes 5 of 5 and the bar reads full.
                int progress = stepGroup.getCompletedCount();
                if (stepGroup.isCompleted()) {
                    accentColor = context.getResources().getColor(ColorRes2.step_completed);
                    if (stepsProgress != null) {
                        stepsProgress.setState(100);
                    }
                    // A grayTextColor of 0 selects the filled style; here statusText stays empty,
                    // so the progress bar is shown rather than a label.
                    grayTextColor = 0;
                } else {
                    if (stepGroup.isDeclined()) {
                        statusText = context.getString(StringRes.declined);
                        accentColor = context.getResources().getColor(ColorRes2.step_declined);
                        grayTextColor = 0;
                    } else {
                        if (myTransactionStatus == 30) {
                            accentColor = context.getResources().getColor(ColorRes2.step_completed);
                            if (stepsProgress != null) {
                                stepsProgress.setState(100);
                            }
                            progress = stepGroup.getTotalCount();
                            grayTextColor = 0;
                        } else if (myTransactionStatus == 50) {
                            // Expired and canceled keep the default colors, so these labels take
                            // the badge style with the gray fill.
                            statusText = context.getString(StringRes.expired);
                        } else if (myTransactionStatus == 40) {
                            statusText = context.getString(StringRes.transaction_canceled);
                        } else if (transactionStepId == stepGroup.getId()) {
                            if (stepsProgress != null) {
                                stepsProgress.setState(200);
                            }
                            // Zeroing both colors has no visible effect on a label here, because
                            // statusText stays empty and the progress bar is shown instead.
                            accentColor = 0;
                            grayTextColor = 0;
                        }
                    }
                }

                // Either the progress bar or the state label is made visible, chosen by whether
                // any branch above produced a status text.
                if (TextUtils.isEmpty(statusText)) {
                    if (stepsProgress != null) {
                        stepsProgress.setVisibility(View.VISIBLE);
                        stepsProgress.setProgress(progress, stepGroup.getTotalCount());
                    }
                } else {
                    if (stepStateTV != null) {
                        stepStateTV.setVisibility(View.VISIBLE);
                        stepStateTV.setText(statusText);
                        if (grayTextColor == 0) {
                            styleTextAsFilled(stepStateTV, statusText, accentColor);
                        } else {
                            styleTextAsBadge(stepStateTV, statusText, accentColor, grayTextColor);
                        }
                    }
                }

                // The unread badge is tinted with the unread color at alpha 26 of 255. It stays
                // hidden for the current group, the only branch that sets progress state 200.
                if (stepGroup.hasUnread() && stepsProgress.getState() != 200) {
                    if (unreadTV != null) {
                        unreadTV.setVisibility(View.VISIBLE);
                        int color = context.getResources().getColor(ColorRes2.unread_badge);
                        Drawable background = unreadTV.getBackground();
                        background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        background.setAlpha(26);
                    }
                }

                // Tapping a group row opens the step selection screen for that group through
                // onStepClicked.
                stepContainer.setOnClickListener(v -> {
                    onStepClicked(context, transaction, stepGroup, transactionStepId, v);
                });
                // Example: the current group, neither completed nor declined, in a transaction
                // with status 10 gives false and a fully opaque cover; every other group row gets
                // true and is dimmed.
                hasState = !(transactionStepId == stepGroup.getId() && !stepGroup.isCompleted() && !stepGroup.isDeclined()
                        && myTransactionStatus != 30 && myTransactionStatus != 50 && myTransactionStatus != 40);

            } else {
                unsupportedIcon.setVisibility((SessionUtils.isUnsupportedSession(assignee)) ? View.VISIBLE : View.GONE);

                ParticipantViewBinder.showItemWithSelf(coverView, assignee, false);
                stepName.setText(DisplayNameUtils.getUserShortName(assignee));
                externalName.setVisibility((assignee.isExternal()) ? View.VISIBLE : View.GONE);

                String statusText;
                // The step's own completed or declined state is tested before the transaction
                // status, so a step finished earlier keeps its outcome in an expired or canceled
                // transaction.
                if (stepGroup.isCompleted()) {
                    if (transaction.getType() == 20) {
                        statusText = context.getString(StringRes.acknowledged);
                    } else if (transaction.getType() == 10) {
                        statusText = context.getString(StringRes.approved);
                    } else if (transaction.getType() == 75) {
                        if (stepGroup.getActionType() == 100) {
                            statusText = context.getString(StringRes.reviewed);
                        } else {
                            statusText = context.getString(StringRes.submitted);
                        }
                    } else if (transaction.getType() == 79) {
                        statusText = context.getString(StringRes.completed);
                    } else {
                        statusText = context.getString(StringRes.completed);
                    }

                    accentColor = context.getResources().getColor(ColorRes2.step_completed);
                    hasState = true;
                    grayTextColor = 0;
                } else if (stepGroup.isDeclined()) {
                    statusText = context.getString(StringRes.declined);
                    accentColor = context.getResources().getColor(ColorRes2.step_declined);
                    hasState = true;
                    grayTextColor = 0;
                } else if (myTransactionStatus == 30) {
                    if (transaction.getType() == 30 || transaction.getType() == 77) {
                        statusText = context.getString(StringRes.completed);
                    } else if (transaction.getType() == 40) {
                        statusText = context.getString(StringRes.uploaded);
                    } else {
                        statusText = context.getString(StringRes.approved);
                    }
                    accentColor = context.getResources().getColor(ColorRes2.step_completed);
                    hasState = true;
                    grayTextColor = 0;
                } else if (myTransactionStatus == 50) {
                    statusText = context.getString(StringRes.expired);
                    hasState = true;
                } else if (myTransactionStatus == 40) {
                    statusText = context.getString(StringRes.transaction_canceled);
                    hasState = true;
                } else {
                    // Open steps leave hasState false and so keep full opacity. Only the current
                    // step gets the active color and the filled style; the others keep the
                    // defaults and show a waiting text chosen by transaction type in the badge
                    // style.
                    if (transactionStepId == stepGroup.getId()) {
                        if (stepGroup.getActionType() == 100) {
                            statusText = context.getString(StringRes.pending_review);
                        } else {
                            statusText = context.getString(StringRes.pending_action);
                        }
                        if (transaction.getType() != 75) {
                            statusText = context.getString(StringRes.in_progress);
                        }
                        accentColor = ThemeColors.getViewColor(stepStateTV, ColorRes.activeColor);
                        grayTextColor = 0;
                    } else {
                        if (transaction.getType() == 30) {
                            statusText = context.getString(StringRes.not_started);
                        } else if (transaction.getType() == 75) {
                            if (stepGroup.getActionType() == 100) {
                                statusText = context.getString(StringRes.pending_review);
                            } else {
                                statusText = context.getString(StringRes.waiting_for_action);
                            }
                        } else {
                            statusText = context.getString(StringRes.waiting);
                        }
                    }
                }

                // A null stepStateTV falls into the else branch, where styleTextAsBadge returns at
                // once on the null view.
                if (stepStateTV != null && grayTextColor == 0) {
                    styleTextAsFilled(stepStateTV, statusText, accentColor);
                } else {
                    styleTextAsBadge(stepStateTV, statusText, accentColor, grayTextColor);
                }
                completeMark.setVisibility(View.GONE);
            }
        }

        // For rows whose step group is not a group, in any mode, a deleted or disabled assignee
        // swaps the state label for a deleted label; disabled wins when both flags are set.
        if (!stepGroup.isGroup()) {
            if (assignee != null && (assignee.isDeleted() || assignee.isDisabled())) {
                stepStateTV.setVisibility(View.GONE);
                stepDeleteLabelTV.setVisibility(View.VISIBLE);
                String statusText = AppContext.getString(StringRes.user_deleted);
                if (assignee.isDisabled()) {
                    statusText = AppContext.getString(StringRes.user_disabled);
                }
                stepDeleteLabelTV.setText(statusText);
                stepDeleteLabelTV.setTextColor(ThemeColors.getViewColor(stepDeleteLabelTV, ColorRes.accentColor));
                stepDeleted = true;
            } else {
                stepStateTV.setVisibility(View.VISIBLE);
                stepDeleteLabelTV.setVisibility(View.GONE);
            }
        }
        // Example: a completed step, or any row whose assignee is deleted, draws the avatar at 0.6
        // alpha; the current open step draws it at 1.0.
        coverView.setAlpha(hasState || stepDeleted ? 0.6f : 1.0f);
        parentView.addView(stepContainer);
    }

    /**
     * Passes the transaction, the clicked group's id and the current step id as arguments for
     * SelectionListener, so the opened screen knows both the selected and the current group.
     */
    private static void onStepClicked(Context context, Transaction transaction, StepGroup stepGroup, int transactionStepId, View v) {
        FragmentNavigator.navigate(context, Navigator.getTarget(8), SelectionListener.class.getName(),
                SelectionListener.createArguments(transaction, stepGroup.getId(), transactionStepId), SelectionListener.class.getSimpleName());
    }

    /**
     * With sort, steps are bucketed by group id in the order each id first appears, and each
     * bucket is paired with the TransactionGroup of the same id, or null if groups is null or has
     * no match. Example: steps in groups 2, 1, 2 give [group 2 with two steps, group 1 with one].
     * Without sort each step becomes its own group with no TransactionGroup, so repeated ids give
     * repeated groups.
     */
    public static List<StepGroup> buildStepGroups(List<Transaction.TransactionGroup> groups, List<Transaction.TransactionStep> steps, boolean sort) {
        List<StepGroup> stepGroups = new ArrayList<>();
        if (sort) {
            ArrayList<String> groupIds = new ArrayList<>();
            // Ids are keyed as strings and parsed back with Integer.parseInt; groupIds keeps the
            // first-seen order that the HashMap does not.
            HashMap<String, List<Transaction.TransactionStep>> groupSteps = new HashMap<>();

            for (Transaction.TransactionStep step : steps) {
                int groupId = step.getGroupId();
                if (groupSteps.containsKey(String.valueOf(groupId))) {
                    groupSteps.get(String.valueOf(groupId)).add(step);
                } else {
                    List<Transaction.TransactionStep> transactionSteps = new ArrayList<>();
                    transactionSteps.add(step);
                    groupSteps.put(String.valueOf(groupId), transactionSteps);
                    groupIds.add(String.valueOf(groupId));
                }
            }

            for (String groupId : groupIds) {
                Transaction.TransactionGroup correspondingGroup = null;
                if (groups != null) {
                    for (Transaction.TransactionGroup transactionGroup : groups) {
                        if (TextUtils.equals(String.valueOf(transactionGroup.getId()), groupId)) {
                            correspondingGroup = transactionGroup;
                            break;
                        }
                    }
                }
                stepGroups.add(new StepGroup(Integer.parseInt(groupId), correspondingGroup, groupSteps.get(groupId)));
            }
        } else {
            for (Transaction.TransactionStep step : steps) {
                stepGroups.add(new StepGroup(step.getGroupId(), null, Collections.singletonList(step)));
            }
        }
        return stepGroups;
    }

    /**
     * Returns 0 for null or empty, 1 for one group of any size, then 3, 2 or 4 by how many groups
     * hold exactly one step. Example: sizes [1, 1] give 3, [2, 3] give 2, [1, 3] give 4.
     */
    public static int classifyStepGroups(List<StepGroup> groups) {
        int type = 0;
        if (groups == null || groups.isEmpty()) {
            return type;
        }

        if (groups.size() == 1) {
            // A single group
            return 1;
        }

        int singleItemGroups = 0;
        for (StepGroup group : groups) {
            if (group.getSteps().size() == 1) {
                singleItemGroups++;
            }
        }

        if (singleItemGroups == groups.size()) {
            // All groups contain only a single item
            type = 3;
        } else if (singleItemGroups == 0) {
            // All groups contain multiple items
            type = 2;
        } else {
            // Mix of single-item and multi-item groups
            type = 4;
        }
        return type;
    }

    /**
     * Only a transaction with status 10 and at least one step can return true. The loop tracks the
     * group of the first open step (status 0, 10 or 50) and the group and 1-based position of the
     * current user's active step.
     */
    public static boolean isSequenceComplete(Transaction transaction) {
        if (transaction.getStatus() == 10) {
            List<Transaction.TransactionStep> transactionSteps = transaction.getSteps();
            if (transactionSteps.isEmpty()) {
                return false;
            }

            int minStepGroupId = Integer.MIN_VALUE;
            // Ends up as the group of the first step with status 0, 10 or 50. Later matches can
            // only reassign the same value.
            int firstMatchingGroupId = Integer.MIN_VALUE;
            int index = 0;
            int activeItemIndex = 0;
            for (Transaction.TransactionStep step : transactionSteps) {
                index++;
                int status = step.getStatus();
                if (status == 0 || status == 10 || status == 50) {
                    if (firstMatchingGroupId == Integer.MIN_VALUE
                            || firstMatchingGroupId == step.getGroupId()) {
                        firstMatchingGroupId = step.getGroupId();
                    }
                }
                BoardUser assignee = step.getAssignee();
                if (assignee != null && StepViews.Companion.isCurrentUser(assignee)) {
                    if (minStepGroupId == Integer.MIN_VALUE) {
                        minStepGroupId = step.getGroupId();
                    } else {
                        // activeItemIndex is 1-based, so activeItemIndex - 1 is the user's
                        // previously recorded step, not the step just before this one; a later
                        // step of the user replaces it only when that recorded step has status 20,
                        // 30 or 40.
                        int prevStatus = transactionSteps.get(activeItemIndex - 1).getStatus();
                        if (prevStatus == 20 || prevStatus == 30 || prevStatus == 40) {
                            minStepGroupId = step.getGroupId();
                        } else {
                            // While the recorded step is still open, this later step of the user
                            // is skipped and the recorded position is kept.
                            continue;
                        }
                    }
                    activeItemIndex = index;
                }
            }

            // True only when the user's active step lies in the first open group and itself has
            // status 0, 10 or 50. Example: [other user, status 20, group 1; current user, status
            // 10, group 2] gives first open group 2, active position 2 with status 10, so true.
            if (minStepGroupId != firstMatchingGroupId || activeItemIndex < 1) {
                return false;
            }
            int prevStatus = transactionSteps.get(activeItemIndex - 1).getStatus();
            if (prevStatus == 10 || prevStatus == 50 || prevStatus == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for type 78 whose first step reports pending; a null transaction or an empty step
     * list gives false.
     */
    public static boolean isFirstStepPending(Transaction transaction) {
        if (transaction == null) {
            return false;
        } else {
            return transaction.getType() == 78
                    && !transaction.getSteps().isEmpty()
                    && transaction.getSteps().get(0).isPending();
        }
    }

    /**
     * The background is cast to GradientDrawable, so the label must use one; its fill takes the
     * text color at alpha 25 of 255 for a light tint behind same-colored text.
     */
    public static void styleTextAsFilled(TextView textView, String text, int color) {
        if (textView == null) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        textView.setTextColor(color);
        GradientDrawable background = (GradientDrawable) textView.getBackground();
        background.setColor(color);
        background.setAlpha(25);
    }

    /**
     * Unlike the filled style, the fill uses a separate badgeColor at full alpha 255, giving an
     * opaque badge behind text in color.
     */
    public static void styleTextAsBadge(TextView textView, String text, int color, int badgeColor) {
        if (textView == null) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        textView.setTextColor(color);
        GradientDrawable background = (GradientDrawable) textView.getBackground();
        background.setColor(badgeColor);
        background.setAlpha(255);
    }

}
