package app.interactor;

import java.util.List;

import app.model2.Feed;

/**
 * Told of the activities (feeds) of a flow or a flow step as they are created, changed or deleted.
 */
public interface ActivityListener {
    void onActivitiesCreated(List<Feed> feeds);

    void onActivitiesUpdated(List<Feed> feeds);

    void onActivitiesDeleted(List<Feed> feeds);
}
