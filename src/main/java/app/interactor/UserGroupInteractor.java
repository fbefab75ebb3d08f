/*
 * Declares callback-based operations on Feed lists: fetching groups, fetching mention feeds
 * grouped by a long key within a start and end time, and deleting or removing a group. It also
 * declares a listener for added, updated and deleted feeds, attached to an object through bind.
 */
package app.interactor;

import java.util.HashMap;
import java.util.List;

import app.model2.BaseObject;
import app.model2.Feed;

public interface UserGroupInteractor {

    interface UserGroupListener {
        void onAdded(List<Feed> feedList);

        void onUpdated(List<Feed> feedList);

        void onDeleted(List<Feed> feedList);
    }

    <T extends BaseObject> void bind(T baseObject, UserGroupListener listener);

    void deleteGroup(long feedId, ResultCallback<Void> resultCallback);

    void retrievePagedMentionFeeds2(ResultCallback<HashMap<Long, List<Feed>>> resultCallback, long startTime, long endTime);

    void fetchGroups(ResultCallback<List<Feed>> resultCallback, boolean isAll);

    void removeGroup(String mentionBoardId, ResultCallback<Void> resultCallback);

    void release();
}
