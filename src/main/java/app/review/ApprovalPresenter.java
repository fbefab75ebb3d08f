/*
 * Presents transactions for approval. It reads every transaction from the workspace transaction
 * manager, narrows them by the caller's filters, splits them into approvable and blocked lists and
 * pushes those lists to the view. init must run before attachView, which registers for change
 * events and shows the unfiltered list. Each later change reruns the refresh with the last
 * filters. Approving hands each item's primary task to the process manager, then clears unread
 * badges.
 */
package app.review;

import app.chat.transaction.ProcessManager;

import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;
import app.workspace.TransactionManager;

import filter.TransactionFilter;

import app.call.util.BinderTransactionUtil;

import app.interactor.MyProfileInteractorImpl;

import app.model2.FormWidget;
import app.model2.Transaction;

import androidx.collection.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ApprovalPresenter implements ApprovalContract, ChangeListener<FormWidget> {

    private static final String TAG = "g";

    private ApprovalView view;
    private TransactionManager session;
    private List<TransactionFilter> items;

    /**
     * Collects the form ids of items that are expired or have a form version above 0. For example,
     * one expired item, one at version 2 and one unexpired item at version 0 give two ids. The
     * badge call is skipped when no item qualifies.
     */
    private void collectApprovalIds(Collection<FormWidget> items) {
        List<String> ids = new ArrayList<>();
        for (FormWidget item : items) {
            if (item.isExpired() || item.getFormVersion() > 0) {
                ids.add(item.getForm().getId());
            }
        }
        if (!ids.isEmpty()) {
            MyProfileInteractorImpl.clearUserboardUnreadBadge(ids, null);
        }
    }

    /**
     * Each change callback ignores the changed items and redraws with the filters stored by the
     * last refresh.
     */
    @Override
    public void onItemsDeleted(Collection<FormWidget> items) {
        refreshApprovals(this.items);
    }

    @Override
    public void onItemsUpdated(Collection<FormWidget> items) {
        refreshApprovals(this.items);
    }

    @Override
    public void onItemsCreated(Collection<FormWidget> items) {
        refreshApprovals(this.items);
    }

    @Override
    public void init(Void param) {
        session = MepCoreManager.getInstance().getTransactionManager();
    }

    @Override
    public void release() {
        if (session != null)
            session.removeOrgListener(this);
    }

    /**
     * Clears badges for qualifying transactions without sending any tasks to the process manager.
     */
    @Override
    public void approveAll() {
        if (session != null) {
            Collection<FormWidget> all = session.getTransactions();
            collectApprovalIds(all);
        }
    }

    @Override
    public void refreshApprovals(List<TransactionFilter> filters) {
        // Stored so the change callbacks can repeat this refresh with the same filters.
        items = filters;
        Collection<FormWidget> all = session.getTransactions();
        // The filter and partition helpers receive this fresh copy; the empty lists are read
        // afterwards as the partition's output.
        List<FormWidget> allItems = new ArrayList<>(all);
        List<FormWidget> approvables = new ArrayList<>();
        List<FormWidget> blockedItems = new ArrayList<>();
        List<FormWidget> restItems = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            BinderTransactionUtil.filterTransactions(allItems, filters);
        }
        BinderTransactionUtil.partitionTransactions(allItems, approvables, blockedItems, restItems);
        // The empty state appears only when filters were given and both lists are empty; without
        // filters the view gets the lists even when they are empty.
        if (filters == null || filters.isEmpty() || !blockedItems.isEmpty() || !approvables.isEmpty()) {
            if (view != null) {
                view.showApprovable(approvables);
                view.showBlocked(blockedItems);
            }
        } else {
            if (view != null)
                view.showEmpty();
        }
    }

    @Override
    public void approveItems(List<FormWidget> items) {
        if (items != null && !items.isEmpty()) {
            // prepare approve map
            ArrayMap<FormWidget, Transaction.TransactionStep> map = new ArrayMap<>();
            // Items with no primary task stay out of the map but still have their badges cleared
            // below.
            for (FormWidget item : items) {
                Transaction.TransactionStep task = BinderTransactionUtil.findPrimaryTask(item);
                if (task != null) {
                    map.put(item, task);
                }
            }
            Log.d(TAG, "approve map = " + map);
            // process tasks
            ProcessManager manager = ProcessManager.getInstance();
            manager.processAll(map);
            // clear badges
            collectApprovalIds(items);
        }
    }

    @Override
    public void attachView(ApprovalView v) {
        view = v;
        session.addOrgListener(this);
        refreshApprovals(null);
    }

    @Override
    public void detachView() {
        // Listeners stay registered until release, so change events still refresh but skip the
        // null view.
        view = null;
    }

}
