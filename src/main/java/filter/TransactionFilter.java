package filter;

import app.model2.FormWidget;

/**
 * A condition the action lists are filtered by (shown as a chip): only the transactions it
 * matches are listed.
 */
public interface TransactionFilter {

    boolean matches(FormWidget transaction);

    /** The text of the filter's chip. */
    String getLabel();
}
