/*
 * Filters the TransactionManager's files and hands the result to a FilesView. initialize must be
 * called first to fetch the manager. attachView then registers for change events and shows the
 * unfiltered list. The filters of the last showTransactions call are kept, so created, updated and
 * deleted events redraw with them. cleanup unregisters the listener.
 */
package app.transactions;

import app.call.util.BinderTransactionUtil;

import app.model2.FormWidget;

import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;
import app.workspace.TransactionManager;

import filter.TransactionFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionsPresenter implements TransactionsView, ChangeListener<FormWidget> {

    private FilesView view;
    private TransactionManager model;
    List<TransactionFilter> transactions;

    @Override
    public void onItemsCreated(Collection<FormWidget> items) {
        showTransactions(transactions);
    }

    @Override
    public void onItemsUpdated(Collection<FormWidget> items) {
        showTransactions(transactions);
    }

    @Override
    public void cleanup() {
        if (model != null) {
            model.removeOrgListener(this);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(Void arguments) {
        model = MepCoreManager.getInstance().getTransactionManager();
    }

    @Override
    public void showTransactions(List<TransactionFilter> filters) {
        transactions = filters;

        List<FormWidget> files = model.getTransactions();
        // Filtering and partitioning work on a new list rather than the manager's. The partition
        // fills three further lists, of which only transactionFiles is shown.
        List<FormWidget> thisWeekFiles = new ArrayList<>(files);
        List<FormWidget> thisMonthFiles = new ArrayList<>();
        List<FormWidget> otherFiles = new ArrayList<>();
        List<FormWidget> transactionFiles = new ArrayList<>();

        if (filters != null && !filters.isEmpty()) {
            BinderTransactionUtil.filterTransactions(thisWeekFiles, filters);
        }

        BinderTransactionUtil.partitionTransactions(thisWeekFiles, thisMonthFiles, otherFiles, transactionFiles);

        // After detachView the filtering still runs, but nothing is shown.
        if (view != null) {
            view.showFiles(transactionFiles);
        }
    }

    @Override
    public void onItemsDeleted(Collection<FormWidget> items) {
        showTransactions(transactions);
    }

    @Override
    public void attachView(FilesView view) {
        this.view = view;
        model.addOrgListener(this);
        // Passing null also clears the stored filters for later change events.
        showTransactions(null);
    }
}
