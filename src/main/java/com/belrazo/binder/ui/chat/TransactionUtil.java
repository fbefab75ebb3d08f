package com.belrazo.binder.ui.chat;

import java.util.List;

import app.model2.Transaction;

/**
 * Where a transaction (an action with steps) stands: its steps in sequence order, the current
 * step (the first one not completed), and how many are done and still to do.
 */
public final class TransactionUtil {
    private TransactionUtil() {
    }

    private static Transaction.TransactionStep current(Transaction transaction) {
        List<Transaction.TransactionStep> steps = transaction == null ? null : transaction.getSteps();
        Transaction.TransactionStep found = null;
        if (steps != null) {
            for (Transaction.TransactionStep step : steps) {
                if (step != null && !step.isCompleted() && (found == null || step.getSequence() < found.getSequence())) {
                    found = step;
                }
            }
        }
        return found;
    }

    /** The first step not completed, or null when every step is. */
    public static Transaction.Step getCurrentStep(Transaction transaction) {
        Transaction.TransactionStep step = current(transaction);
        if (step == null) {
            return null;
        }
        return step instanceof Transaction.Step ? (Transaction.Step) step : new Transaction.Step(step.getObjectId(), step.getId());
    }

    /** The sequence of the current step, Integer.MIN_VALUE when every step is completed. */
    public static int getCurrentStepSequence(Transaction transaction) {
        Transaction.TransactionStep step = current(transaction);
        return step == null ? Integer.MIN_VALUE : (int) step.getSequence();
    }

    public static int getStepCount(Transaction transaction) {
        List<Transaction.TransactionStep> steps = transaction == null ? null : transaction.getSteps();
        return steps == null ? 0 : steps.size();
    }

    public static int getCompletedStepCount(Transaction transaction) {
        int count = 0;
        List<Transaction.TransactionStep> steps = transaction == null ? null : transaction.getSteps();
        if (steps != null) {
            for (Transaction.TransactionStep step : steps) {
                if (step != null && step.isCompleted()) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int getPendingStepCount(Transaction transaction) {
        return getStepCount(transaction) - getCompletedStepCount(transaction);
    }
}
