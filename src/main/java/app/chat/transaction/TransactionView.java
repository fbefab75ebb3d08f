package app.chat.transaction;

import app.mvp.BaseView;

import app.model2.FlowItem;
import app.model2.Transaction2;

/**
 * Receives transaction lookup results from TransactionPresenter while attached.
 */
public interface TransactionView extends BaseView {

    void showNewTransaction(Transaction2 transaction);

    void showTransactionDetail(FlowItem item);

}
