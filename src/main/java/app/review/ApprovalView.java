/*
 * View contract the approval presenter drives: approvable and blocked lists, or an empty state.
 */
package app.review;

import app.mvp.BaseView;

import app.model2.FormWidget;

import java.util.List;

public interface ApprovalView extends BaseView {

    void showApprovable(List<FormWidget> items);

    void showBlocked(List<FormWidget> items);

    void showEmpty();

}
