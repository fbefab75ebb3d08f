/*
 * View callbacks for Activity2 timeline items: batches that were created, fully loaded, deleted or
 * updated, plus an empty state.
 */
package app.feed;

import app.mvp.BaseView;

import java.util.Collection;
import java.util.List;

import app.model2.Activity2;

public interface TimelineView extends BaseView {
    void onItemsCreated(Collection<Activity2> items);

    void onItemsLoaded(List<Activity2> items);

    void onItemsDeleted(Collection<Activity2> items);

    void onEmpty();

    void onItemsUpdated(Collection<Activity2> items);
}
