/*
 * Presenter contract for the approval screen: refresh with filters, approve every transaction, or
 * approve a chosen list.
 */
package app.review;

import app.mvp.Presenter;

import filter.TransactionFilter;

import app.model2.FormWidget;

import java.util.List;

public interface ApprovalContract extends Presenter<ApprovalView, Void> {

    void refreshApprovals(List<TransactionFilter> items);

    void approveAll();

    void approveItems(List<FormWidget> items);

}
