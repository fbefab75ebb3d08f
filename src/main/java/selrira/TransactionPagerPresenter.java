/*
 * Presenter contract for the transaction pager: reload the list into the view and record which
 * transaction the user is on.
 */
package selrira;

import app.mvp.Presenter;

import app.model2.FormWidget;
import app.model2.Transaction;

public interface TransactionPagerPresenter extends Presenter<TransactionPagerView, Transaction> {

    void reload();

    void setSelectedTransaction(FormWidget transaction);
}
