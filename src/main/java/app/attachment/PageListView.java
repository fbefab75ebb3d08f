/*
 * Declares a presenter bound to a BinderView over a Board. It covers loading and refresh
 * indicators, lists of pages, a single new page, per-user errors, empty and failure states,
 * dismissal and item details, plus a confirmation whose result comes back through a callback.
 */
package app.attachment;

import app.mvp.Presenter;

import app.interactor.ResultCallback;

import app.model2.Binder2;
import app.model2.Board;
import app.model2.Submission;
import app.model2.User;

import java.util.List;

public interface PageListView extends Presenter<BinderView, Board> {

    void showLoading(boolean load);

    void confirmAction(boolean audited, ResultCallback<Void> resultCallback);

    void showItems(List<Submission> pages);

    void showItem(Binder2 newPage);

    void showErrors(List<User> errors);

    void showEmpty();

    void setRefreshing(boolean refreshing);

    void dismiss();

    void showFailure();

    void showDetail(Binder2 item);
}
