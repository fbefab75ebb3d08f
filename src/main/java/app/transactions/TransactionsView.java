/*
 * Presenter contract for FilesView, initialized with no arguments, that redisplays files under
 * given transaction filters.
 */
package app.transactions;

import filter.TransactionFilter;

import java.util.List;

import app.mvp.Presenter;

public interface TransactionsView extends Presenter<FilesView, Void> {
    void showTransactions(List<TransactionFilter> transactionFilters);
}
