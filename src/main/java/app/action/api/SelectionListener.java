package app.action.api;

import app.model2.Transaction;

/**
 * What a transaction screen may also do for TransactionContract: confirm deleting the action
 * (the server answered 409 to a change of it) and show the transaction found by a view token.
 */
public interface SelectionListener extends TransactionView {

    void showDeleteConfirm();

    void onTransactionLoaded(Transaction transaction);
}
