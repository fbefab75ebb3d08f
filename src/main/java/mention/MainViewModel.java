/*
 * Backs the mentions screen with three LiveData streams: the list, per-mention dismiss results and
 * dismiss-all results. items keeps every mention loaded so far, and paging.next is the cursor for
 * the next page. The loading flag lets only one page request run at a time. Callers load the first
 * page with loadMentions(false) and then call loadMentions(true) while getPaging().hasMore().
 * onCleared releases the interactor bound in the constructor.
 */
package mention;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMentionsInteractorImpl;
import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.MediaItem;
import resource.Resource;

/**
 * The mentions list of the signed-in user: pages of mentions (20 each) from
 * UserMentionsInteractorImpl, a single dismiss and dismiss-all. Each mention row opens its chat
 * (text = the chat's board id) at the mentioning message (timestamp: its sequence).
 */
public class MainViewModel extends ViewModel {
    /**
     * Passed to the interactor as the number of mentions asked for per page.
     */
    private static final long PAGE_SIZE = 20;

    /** Where the next page starts; -1 before the first page, 0 when there is no more. */
    public static class Paging {
        private long next = -1;

        public boolean hasMore() {
            // Both -1 (nothing loaded yet) and 0 (dismissed all) give false, so loadMore is
            // ignored before the first page.
            return next > 0;
        }
    }

    private final UserMentionsInteractorImpl interactor = new UserMentionsInteractorImpl();
    private final MutableLiveData<Resource<List<MentionFeedItem>>> mentions = new MutableLiveData<>();
    private final MutableLiveData<Resource<MentionFeedItem>> action = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> dismissAll = new MutableLiveData<>();
    private final Paging paging = new Paging();
    private final List<MentionFeedItem> items = new ArrayList<>();
    private boolean loading;

    public MainViewModel() {
        interactor.bind(new BaseObject(SdkClient.getInstance().getUserObjectId()), null);
    }

    public Paging getPaging() {
        return paging;
    }

    public LiveData<Resource<List<MentionFeedItem>>> getMentionsLiveData() {
        return mentions;
    }

    public LiveData<Resource<MentionFeedItem>> getActionLiveData() {
        return action;
    }

    public LiveData<Resource<Boolean>> getDismissAllLiveData() {
        return dismissAll;
    }

    /** The first page, or (loadMore) the next one. */
    public void loadMentions(final boolean loadMore) {
        // Any call made while a request is running is dropped, including a first-page reload. A
        // load-more with no cursor left is dropped too.
        if (loading || (loadMore && !paging.hasMore())) {
            return;
        }
        loading = true;
        if (!loadMore) {
            // Only a first-page load posts REQUESTING; a load-more shows no pending state.
            mentions.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        }
        interactor.retrievePagedMentionFeeds2(new ResultCallback<HashMap<Long, List<Feed>>>() {
            @Override
            public void onCompleted(HashMap<Long, List<Feed>> result) {
                loading = false;
                List<MentionFeedItem> page = new ArrayList<>();
                for (Map.Entry<Long, List<Feed>> e : result.entrySet()) {
                    // The cursor is the map's key; with several entries the last one iterated
                    // wins, and an empty result leaves the cursor unchanged.
                    paging.next = e.getKey();
                    for (Feed feed : e.getValue()) {
                        page.add(toItem(feed));
                    }
                }
                // A first page replaces everything loaded before, and a later page appends.
                if (!loadMore) {
                    items.clear();
                }
                items.addAll(page);
                // A first page posts a copy of the whole list, while load-more posts only the new
                // page for observers to append.
                mentions.setValue(new Resource<>(loadMore ? page : new ArrayList<>(items),
                        loadMore ? Resource.ResourceStatus.LOAD_MORE_COMPLETED : Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                // Cleared on failure too, so the next call is not blocked.
                loading = false;
                mentions.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
            }
        }, loadMore ? paging.next : -1, PAGE_SIZE);
    }

    private static MentionFeedItem toItem(Feed feed) {
        // The mention's fields are read by key from the object with the feed's object id; the
        // MediaItem pairs the board id with the feed id.
        BaseObject mention = new BaseObject(feed.getObjectId());
        MentionFeedItem item = new MentionFeedItem();
        item.setEntryId(feed.getObjectId());
        item.setFeedId(feed.getId());
        item.setText(mention.getString("board_id"));
        item.setTimestamp(mention.getLong("feed_sequence"));
        item.setUpdatedTime(mention.getLong("created_time"));
        MediaItem message = new MediaItem();
        message.setObjectId(mention.getString("board_id"));
        message.setId(feed.getId());
        item.setBinder(message);
        return item;
    }

    /** Mentions up to now count as seen: the list marks newer ones. */
    public void markAsRead() {
        // Stores the current time in milliseconds as a string user tag. The null callback means
        // the outcome is not observed.
        MyProfileInteractorImpl.getInstance().createUserTag("Mention_List_Last_Timestamp", String.valueOf(System.currentTimeMillis()), null);
    }

    public void dismissMention(final MentionFeedItem mention) {
        // A mention without a board id is ignored, and no action is posted for it.
        if (mention == null || mention.getText() == null || mention.getText().isEmpty()) {
            return;
        }
        action.setValue(new Resource<>(mention, Resource.ResourceStatus.REQUESTING));
        interactor.removeGroup(mention.getText(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The local list loses the mention only after the server call succeeds; a failure
                // leaves it in place.
                items.remove(mention);
                action.setValue(new Resource<>(mention, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                action.setValue(new Resource<>(mention, Resource.ResourceStatus.FAILED, errorCode, message));
            }
        });
    }

    public void dismissAll() {
        dismissAll.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        interactor.deleteGroup(System.currentTimeMillis() + 1, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                items.clear();
                // A cursor of 0 stops further load-more until a new first-page load. The mentions
                // LiveData is not updated here, so observers learn of the result from dismissAll.
                paging.next = 0;
                dismissAll.setValue(new Resource<>(Boolean.TRUE, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                dismissAll.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
            }
        });
    }

    @Override
    protected void onCleared() {
        // Releases the interactor that was bound to the signed-in user in the constructor.
        interactor.release();
    }
}
