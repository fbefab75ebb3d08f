/*
 * Keeps the user's transactions through BaseManager under "transaction_boards", each read from a
 * UserBinder's transactions. Completed transactions older than a cutoff fixed at construction are
 * kept out when parsed or added. Queries pick all, completed or open items by a nullable Boolean
 * and then filter by keyword or rank tag values by frequency. Form change listeners are registered
 * through the inherited listener methods. TransactionListeners are held separately and are only
 * told on reset.
 */
package app.workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.client.SdkClient;
import app.model2.FormWidget;
import app.model2.Transaction2;
import app.model2.UserBinder;
import app.protocol.ResponseData;
import app.util.StringUtils;
import app.util.array.ListenerSet;

public final class TransactionManager extends BaseManager<Transaction2> {
    private static final String TAG = TransactionManager.class.getSimpleName();
    private final long cutoffTime;
    /**
     * Compares the second count to the first, so higher counts sort first.
     */
    private final Comparator<CountedValue> descendingCount = new Comparator<CountedValue>() {
        public int compare(CountedValue countedValue, CountedValue countedValue2) {
            return Integer.compare(countedValue2.count, countedValue.count);
        }
    };
    private final ListenerSet<TransactionListener> listeners = new ListenerSet<>();
    private final TransactionFilter completedFilter = new TransactionFilter() {
        @Override // app.workspace.TransactionManager.TransactionFilter
        public boolean accept(Transaction2 transaction2) {
            return transaction2.isCompleted();
        }
    };
    private final TransactionFilter openFilter = new TransactionFilter() {
        @Override // app.workspace.TransactionManager.TransactionFilter
        public boolean accept(Transaction2 transaction2) {
            return !transaction2.isCompleted();
        }
    };

    private interface TransactionFilter {
        boolean accept(Transaction2 transaction2);
    }

    /**
     * A tag value with its number of occurrences. Construction already counts the first one, so
     * count starts at 1.
     */
    private static class CountedValue<T> {
        int count = 0;
        T value;

        CountedValue(T t) {
            this.value = t;
            increment();
        }

        void increment() {
            this.count++;
        }
    }

    public interface TransactionListener {
        void onChanged();
    }

    /**
     * Returns the distinct values of tag tagKey among the accepted items, most frequent first. A null
     * filter accepts every item. Items without the tag are skipped, and the result is empty if
     * none have it. Values are looked up by linear scan.
     */
    private List<String> collectTagValues(TransactionFilter transactionFilter, String tagKey) {
        CountedValue found;
        // For example, accepted items tagged a, b, a give a with 2 and b with 1, so the result is
        // [a, b]. Values are matched with equals, so case matters.
        ArrayList<CountedValue> arrayList = new ArrayList<>(this.items.size());
        for (Transaction2 transaction2 : this.items) {
            if (transactionFilter == null || transactionFilter.accept(transaction2)) {
                Map<String, String> tags = transaction2.getTags();
                if (tags != null && tags.containsKey(tagKey)) {
                    String value = tags.get(tagKey);
                    Iterator<CountedValue> it = arrayList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            found = null;
                            break;
                        }
                        found = it.next();
                        if (found.value.equals(value)) {
                            break;
                        }
                    }
                    if (found == null) {
                        arrayList.add(new CountedValue(value));
                    } else {
                        found.increment();
                    }
                }
            }
        }
        // Collections.sort is stable, so values with equal counts keep the order in which they
        // were first seen.
        Collections.sort(arrayList, this.descendingCount);
        ArrayList arrayList2 = new ArrayList(arrayList.size());
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            CountedValue countedValue = (CountedValue) it2.next();
            arrayList2.add((String) countedValue.value);
        }
        return arrayList2;
    }

    TransactionManager(SdkClient sdkClient) {
        super(sdkClient, sdkClient.getUserObjectId(), "transaction_boards");
        // 2592000000 ms is 30 days, counted back from when this manager was built, not from each
        // check.
        this.cutoffTime = System.currentTimeMillis() - 2592000000L;
    }

    /**
     * Only completed items can expire; open ones are kept whatever their age.
     */
    private boolean isExpired(Transaction2 transaction2) {
        return transaction2.isCompleted() && this.cutoffTime > transaction2.getCompletedTime();
    }

    /**
     * Returns the accepted items with at least one value that StringUtils.matches against keyword.
     * Items with empty content are skipped even when a value would match. Each item is added at
     * most once.
     */
    private List<Transaction2> filterByKeyword(TransactionFilter transactionFilter, String keyword) {
        ArrayList arrayList = new ArrayList(this.items.size());
        for (Transaction2 t : this.items) {
            if (transactionFilter == null || transactionFilter.accept(t)) {
                // Empty content excludes the item before its values are matched.
                if (!TextUtils.isEmpty(t.getContent())) {
                    String[] values = t.getValues();
                    int length = values.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        } else if (StringUtils.matches(values[i], keyword)) {
                            arrayList.add(t);
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Each TransactionListener is told onChanged once, then all are removed, so they must register
     * again afterwards.
     */
    @Override // app.workspace.BaseManager
    protected void reset() {
        Iterator<TransactionListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onChanged();
        }
        this.listeners.clear();
    }

    @Override // app.workspace.BaseManager
    protected Collection<Transaction2> parseItems(Collection<ResponseData> collection) {
        ArrayList arrayList = new ArrayList();
        for (ResponseData responseData : collection) {
            // Each response id should carry one transaction. Any other count is only logged, and
            // all non-expired transactions are kept.
            Collection<Transaction2> transactions = new UserBinder(this.ownerId, responseData.getString("id")).getTransactions();
            if (transactions.size() != 1) {
                Log.w(TAG, "Unexpected transaction count={}", Integer.valueOf(transactions.size()));
            }
            for (Transaction2 transaction2 : transactions) {
                if (!isExpired(transaction2)) {
                    arrayList.add(transaction2);
                }
            }
        }
        return arrayList;
    }

    @Override // app.workspace.BaseManager
    protected void splitChanges(Collection<ResponseData> changes, Collection<Transaction2> added, Collection<Transaction2> updated, Collection<Transaction2> removed) {
        for (ResponseData responseData : changes) {
            UserBinder userBinder = new UserBinder(this.ownerId, responseData.getString("id"));
            String operation = responseData.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                for (Transaction2 transaction2 : userBinder.getTransactions()) {
                    if (this.items.contains(transaction2)) {
                        updated.add(transaction2);
                    } else if (!isExpired(transaction2)) {
                        this.items.add(transaction2);
                        added.add(transaction2);
                    }
                }
            } else if ("DELETE".equals(operation)) {
                Iterator it = this.items.iterator();
                while (it.hasNext()) {
                    Transaction2 transaction22 = (Transaction2) it.next();
                    // The comparison is against the item's form, not the item, so one DELETE can
                    // remove several transactions.
                    if (userBinder.equals(transaction22.getForm())) {
                        it.remove();
                        removed.add(transaction22);
                    }
                }
            }
        }
    }

    public void addListener(TransactionListener transactionListener) {
        this.listeners.add(transactionListener);
    }

    /**
     * A null completed means all items, true means completed only and false means open only.
     */
    public List<String> getTagValues(Boolean completed, String tagKey) {
        List<String> list;
        if (completed == null) {
            list = collectTagValues(null, tagKey);
        } else {
            list = collectTagValues(completed.booleanValue() ? this.completedFilter : this.openFilter, tagKey);
        }
        return list;
    }

    public List<Transaction2> getTransactions(Boolean completed, String keyword) {
        return completed == null ? filterByKeyword(null, keyword) : filterByKeyword(completed.booleanValue() ? this.completedFilter : this.openFilter, keyword);
    }

    /** The forms held (every item is one), for the dashboard's action summary. */
    public List<FormWidget> getTransactions() {
        List<FormWidget> forms = new ArrayList<>();
        for (Transaction2 transaction2 : getItems()) {
            // Items that are not FormWidgets are skipped, so this never throws a
            // ClassCastException.
            if (transaction2 instanceof FormWidget) {
                forms.add((FormWidget) transaction2);
            }
        }
        return forms;
    }

    /** Told when forms are created, updated or deleted; the items are all FormWidgets. */
    @SuppressWarnings("unchecked")
    public void addOrgListener(ChangeListener<FormWidget> listener) {
        // The cast through a wildcard lets a FormWidget listener join the inherited Transaction2
        // listeners. It is unchecked, so the listener works only while the items it receives are
        // FormWidgets.
        addListener((ChangeListener<Transaction2>) (ChangeListener<?>) listener);
    }

    @SuppressWarnings("unchecked")
    public void removeOrgListener(ChangeListener<FormWidget> listener) {
        // The same cast hands over the same object, so it can be found and removed.
        removeListener((ChangeListener<Transaction2>) (ChangeListener<?>) listener);
    }

    /** The user's forms, the same list as getTransactions(). */
    public List<FormWidget> getUserTransactions() {
        return getTransactions();
    }

    /**
     * This and removeTransactionChangeListener only delegate to the Org listener methods.
     */
    public void addTransactionChangeListener(ChangeListener<FormWidget> listener) {
        addOrgListener(listener);
    }

    public void removeTransactionChangeListener(ChangeListener<FormWidget> listener) {
        removeOrgListener(listener);
    }

    public void removeListener(TransactionListener transactionListener) {
        this.listeners.remove(transactionListener);
    }
}
