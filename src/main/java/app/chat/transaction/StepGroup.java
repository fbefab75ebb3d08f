package app.chat.transaction;

import android.text.TextUtils;

import app.model2.BoardUser;
import app.model2.Transaction;
import app.util2.DisplayNameUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a transaction that share one step group id (TransactionStepHelper.buildStepGroups),
 * with the TransactionGroup of that id when the transaction has one. A step's status reads 20 when
 * done, 30 when declined and 40 when skipped, as the step rows show them.
 */
public class StepGroup {
    private final int id;
    private final Transaction.TransactionGroup group;
    private final List<Transaction.TransactionStep> steps;

    public StepGroup(int id, Transaction.TransactionGroup group, List<Transaction.TransactionStep> steps) {
        this.id = id;
        this.group = group;
        this.steps = steps != null ? steps : new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public Transaction.TransactionGroup getGroup() {
        return group;
    }

    public List<Transaction.TransactionStep> getSteps() {
        return steps;
    }

    /** More than one step (assignee) in the group. */
    public boolean isGroup() {
        return steps.size() > 1;
    }

    /** The group's status; a single step's own status; else derived from its steps. */
    public int getStatus() {
        if (group != null) {
            return group.getStatus();
        }
        if (steps.size() == 1) {
            return steps.get(0).getStatus();
        }
        int skipped = 0;
        for (Transaction.TransactionStep step : steps) {
            if (step.getStatus() == 30) {
                return 30;
            }
            if (step.getStatus() == 40) {
                skipped++;
            }
        }
        if (!steps.isEmpty() && getCompletedCount() + skipped == steps.size()) {
            return 20;
        }
        return 10;
    }

    public boolean isCompleted() {
        return getStatus() == 20;
    }

    public boolean isDeclined() {
        return getStatus() == 30;
    }

    public int getCompletedCount() {
        int count = 0;
        for (Transaction.TransactionStep step : steps) {
            if (step.getStatus() == 20) {
                count++;
            }
        }
        return count;
    }

    public int getTotalCount() {
        return steps.size();
    }

    /** The type of the group's (first) step: 100 is a review step. */
    public int getActionType() {
        return steps.isEmpty() ? 0 : steps.get(0).getType();
    }

    /** The assignee of the group's first step; null for an empty group. */
    public BoardUser getAssignee() {
        return steps.isEmpty() ? null : steps.get(0).getAssignee();
    }

    public List<BoardUser> getAssignees() {
        List<BoardUser> assignees = new ArrayList<>();
        for (Transaction.TransactionStep step : steps) {
            BoardUser assignee = step.getAssignee();
            if (assignee != null) {
                assignees.add(assignee);
            }
        }
        return assignees;
    }

    /** The group's name; without one, the first assignee's short name. */
    public String getName() {
        String name = group != null ? group.getString("name") : null;
        if (TextUtils.isEmpty(name)) {
            BoardUser assignee = getAssignee();
            name = assignee != null ? DisplayNameUtils.getUserShortName(assignee) : "";
        }
        return name;
    }

    /** Some step of the group has not been viewed yet. */
    public boolean hasUnread() {
        for (Transaction.TransactionStep step : steps) {
            if (!step.isViewed()) {
                return true;
            }
        }
        return false;
    }
}
