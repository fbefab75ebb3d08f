package app.action.api;

import java.util.List;

import app.mvp.BaseView;

import app.model2.BinderReference;
import app.model2.Transaction;

/**
 * TransactionContract checks that the view is non-null before every call here.
 */
public interface TransactionView extends BaseView {
    void onHeaderChanged();

    void onDeletedIds(List<Long> updatedList);

    void onUpdatedIds(List<Long> updatedList);

    void onStepsChanged(List<Transaction.TransactionStep> steps);

    void onStepsAdded(List<Transaction.TransactionStep> steps);

    void onStepsSubmitted(List<Transaction.TransactionStep> steps);

    void onAttachmentsLoaded(List<BinderReference> items);
}
