package filter;

import java.util.ArrayList;
import java.util.List;

import app.model2.FormWidget;

/**
 * Several filters at once: a transaction passes when every one of them matches it.
 */
public class TransactionFilterChain {
    private final List<TransactionFilter> filters;

    public TransactionFilterChain(List<TransactionFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    public boolean matches(FormWidget transaction) {
        for (TransactionFilter filter : filters) {
            if (!filter.matches(transaction)) {
                return false;
            }
        }
        return true;
    }
}
