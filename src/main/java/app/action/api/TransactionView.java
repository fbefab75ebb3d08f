package app.action.api;

import java.util.List;

import app.actionobject.FlowDetailsView;

import app.model2.BaseObject;
import app.model2.BinderReference;
import app.model2.Transaction;

/**
 * TransactionContract checks that the view is non-null before every call here.
 */
public interface TransactionView extends FlowDetailsView {
    void onHeaderChanged();

    void onDeletedIds(List<Long> updatedList);

    void onUpdatedIds(List<Long> updatedList);

    void onStepsChanged(List<Transaction.TransactionStep> steps);

    void onStepsAdded(List<Transaction.TransactionStep> steps);

    void onStepsSubmitted(List<Transaction.TransactionStep> steps);

    void onAttachmentsLoaded(List<BinderReference> items);

    /** An attachment of the transaction was picked (fromUser: by a tap). */
    void onSelectionChanged(BaseObject item, boolean fromUser);

    /** The transaction's state changed: the screen shows it again. */
    void onRefreshState();
}
