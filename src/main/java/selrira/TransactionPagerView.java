/*
 * View contract for the pager: display a list of transactions and close the screen on request.
 */
package selrira;

import app.mvp.BaseView;

import java.util.List;

import app.model2.FormWidget;

public interface TransactionPagerView extends BaseView {

    void onClose();

    void showTransactions(List<FormWidget> userBinderTransactions);
}
