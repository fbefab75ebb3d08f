package app.binder.feed;

import java.util.List;

import app.model2.UserBinder;

/** The service-request search screen: the requests of the selected tab and the open/closed counts. */
public interface SearchResultsView {
    void showItems(List<UserBinder> items, int openCount, int closedCount);
}
