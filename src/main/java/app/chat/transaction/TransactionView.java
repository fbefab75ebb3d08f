/*
 * Callbacks TransactionPresenter uses to show a found Transaction2 directly, or a resolved
 * FlowItem as detail.
 */
package app.chat.transaction;

import app.actionobject.FlowDetailsView;

import app.model2.FlowItem;
import app.model2.Transaction2;

public interface TransactionView extends FlowDetailsView {

    void showNewTransaction(Transaction2 transaction);

    void showTransactionDetail(FlowItem item);

}
