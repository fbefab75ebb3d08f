package app.binder.feed;

import app.mvp.Presenter;

/** The service-request search presenter: loads the user's requests and shows a tab of them. */
public interface SearchPresenterContract extends Presenter<SearchResultsView, Void> {
    /** Loads the requests (the argument is unused). */
    void loadItems(Void unused);

    /** "sr_status_open_tag" or the closed tab's tag. */
    void selectTab(String tag);

    void onViewDetached();
}
