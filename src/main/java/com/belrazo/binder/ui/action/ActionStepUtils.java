package com.belrazo.binder.ui.action;

import app.model2.Transaction;

/**
 * Kinds of transaction steps.
 */
public final class ActionStepUtils {

    private ActionStepUtils() {
    }

    /**
     * A step an assignee acts on: it has buttons, and it is not the closing Edit/Complete step
     * (type 200) a template transaction ends with.
     */
    public static boolean isActionStep(Transaction.TransactionStep step) {
        return step != null && step.getType() != 200 && !step.getActions().isEmpty();
    }
}
